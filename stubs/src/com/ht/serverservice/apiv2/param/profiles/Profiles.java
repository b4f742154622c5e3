/* Stand-in for the cloud client library (not in this repo): the profiles and disabilities file the service leaves in the public path. */
package com.ht.serverservice.apiv2.param.profiles;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "Profiles")
public class Profiles {
    private static final String FILENAME = ".profiles";

    @ElementList(name = "ProfileLst", required = false)
    private List<Profile> mProfileLst = new ArrayList<>();
    @ElementList(name = "DisabilityLst", required = false)
    private List<Disability> mDisabilityLst = new ArrayList<>();

    public Profiles() {
    }

    public Profiles(List<Profile> profileLst, List<Disability> disabilityLst) {
        mProfileLst = profileLst;
        mDisabilityLst = disabilityLst;
    }

    public List<Profile> getProfileLst() {
        return mProfileLst;
    }

    public List<Disability> getDisabilityLst() {
        return mDisabilityLst;
    }

    public Profiles saveToFile(String path) throws Apiv2Exception {
        try {
            new File(path).mkdirs();
            new Persister().write(this, new File(path, FILENAME));
            return this;
        } catch (Exception e) {
            throw new Apiv2Exception(Apiv2Exception.Type.IO);
        }
    }

    public static Profiles readFromFile(String path) throws Apiv2Exception {
        try {
            return new Persister().read(Profiles.class, new File(path, FILENAME));
        } catch (Exception e) {
            throw new Apiv2Exception(Apiv2Exception.Type.IO);
        }
    }
}
