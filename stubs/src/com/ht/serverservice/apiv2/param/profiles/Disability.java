/* Stand-in for the cloud client library (not in this repo): a disability a profile may name. */
package com.ht.serverservice.apiv2.param.profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Disability")
public class Disability {
    @Attribute(name = "name")
    private String mName;
    @Attribute(name = "en")
    private String mDescriptionEn;
    @Attribute(name = "fr")
    private String mDescriptionFr;

    public Disability() {
    }

    public Disability(String name, String descriptionEn, String descriptionFr) {
        mName = name;
        mDescriptionEn = descriptionEn;
        mDescriptionFr = descriptionFr;
    }

    public String getName() {
        return mName;
    }

    public String getDescriptionEn() {
        return mDescriptionEn;
    }

    public String getDescriptionFr() {
        return mDescriptionFr;
    }
}
