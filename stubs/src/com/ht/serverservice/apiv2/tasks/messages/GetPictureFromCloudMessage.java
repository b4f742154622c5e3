/* Stand-in for the cloud client library (not in this repo): the answer to a GetPictureFromCloud request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.File;
import java.util.List;

public class GetPictureFromCloudMessage extends Apiv2Message {
    private final List<File> mValue;

    public GetPictureFromCloudMessage(Apiv2Exception.Type errorCode, List<File> value) {
        super(errorCode);
        mValue = value;
    }

    public List<File> getDownloadedPictureLst() {
        return mValue;
    }
}
