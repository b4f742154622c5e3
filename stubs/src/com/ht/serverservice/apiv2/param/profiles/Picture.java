/* Stand-in for the cloud client library (not in this repo): a profile's picture kept by the service. */
package com.ht.serverservice.apiv2.param.profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Picture")
public class Picture {
    @Attribute(name = "uuid")
    private String mUUID;

    public Picture() {
    }

    public Picture(String uuid) {
        mUUID = uuid;
    }

    public String getUUID() {
        return mUUID;
    }
}
