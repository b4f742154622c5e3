/* Stand-in for the cloud client library (not in this repo): one file of a files tree. */
package com.ht.serverservice.apiv2.param.filestree;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "File")
public class FileXml {
    @Attribute(name = "path")
    private String mRelativeFilePath;
    @Attribute(name = "size")
    private long mSize;
    @Attribute(name = "md5")
    private String mMd5;

    public FileXml() {
    }

    public FileXml(String relativeFilePath, long size, String md5) {
        mRelativeFilePath = relativeFilePath;
        mSize = size;
        mMd5 = md5;
    }

    public String getXmlRelativeFilePath() {
        return mRelativeFilePath;
    }

    public long getXmlSize() {
        return mSize;
    }

    public String getXmlMd5CheckSum() {
        return mMd5;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileXml f && f.getXmlSize() == getXmlSize() && Objects.equals(f.getXmlRelativeFilePath(), getXmlRelativeFilePath())
                && Objects.equals(f.getXmlMd5CheckSum(), getXmlMd5CheckSum());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getXmlRelativeFilePath(), getXmlSize(), getXmlMd5CheckSum());
    }
}
