/* Stand-in for the cloud client library (not in this repo): the settings of the service. */
package com.ht.serverservice;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import org.apache.http.HttpHost;

public class ServerSetting {
    public enum Mode {DEVELOPMENT, PRODUCTION}

    final String mProductUuid, mAppUuid, mVersion;
    final Mode mMode;

    public ServerSetting(String productUuid, String appUuid, String version, Mode mode, HttpHost proxy, int timeoutMs) throws Apiv2Exception {
        if (productUuid == null || appUuid == null || mode == null)
            throw new Apiv2Exception(Apiv2Exception.Type.MISSING_PARAMETERS);
        mProductUuid = productUuid;
        mAppUuid = appUuid;
        mVersion = version;
        mMode = mode;
    }
}
