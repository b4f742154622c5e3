/* Stand-in for the cloud client library (not in this repo): the answer to a GetFilesTree request. */
package com.ht.serverservice.apiv2.tasks.messages;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import com.ht.serverservice.apiv2.param.filestree.FilesTree;

public class GetFilesTreeMessage extends Apiv2Message {
    private final String mValue;

    public GetFilesTreeMessage(Apiv2Exception.Type errorCode, String value) {
        super(errorCode);
        mValue = value;
    }

    /** The server's tree; the path is where the caller downloads it to. */
    public FilesTree getFilesTreeXml(String path) throws Apiv2Exception {
        return FilesTree.fromXml(mValue);
    }
}
