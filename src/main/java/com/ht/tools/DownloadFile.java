/*
 * Describes a downloadable archive through the FileXml contract. The relative path is the stored
 * name with ".zip" appended, so "app" becomes "app.zip". The checksum and the size are returned
 * exactly as they were passed in.
 */
package com.ht.tools;

import com.ht.serverservice.apiv2.param.filestree.FileXml;

public class DownloadFile extends FileXml {
    private static final long serialVersionUID = 1L;

    private String mFileName;
    private String mMD5;
    private long mSize;

    public DownloadFile(String fileName, String md5, long size) {
        mFileName = fileName;
        mMD5 = md5;
        mSize = size;
    }

    //****Implementation FileXml
    @Override
    public String getXmlRelativeFilePath(){
        return mFileName + ".zip";
    }

    @Override
    public String getXmlMd5CheckSum(){
        return mMD5;
    }

    @Override
    public long getXmlSize(){
        return mSize;
    }
}
