/*
 * Stores name/value pairs as a Simple XML document in a file named ".env" inside a given
 * directory. The static setValue and getValue each do a full read and a lookup, and setValue also
 * rewrites the file. readFromFile never throws: a missing file yields an empty instance and a file
 * that cannot be read yields null, so getValue then returns null and setValue returns false,
 * leaving the file as it is. Entries keep their insertion order in the serialized list.
 */
package com.ht.tools.environmentvariable;

import com.ht.tools.exception.HTException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "EnvironmentVariable")
@Order(elements = {"Variables"})
public class EnvironmentVariable implements Serializable {
    private static final String TAG = EnvironmentVariable.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    private static final String ENVIRONMENTVARIABLEXML_FILEEXT = ".env";
/************************************************************************************************/

    //XmlElement
    @ElementList(name = "Variables")
    private List<Entry> mVariables;

/************************************************************************************************/
    //Constructor
    public EnvironmentVariable() {
        // Starting with an empty list lets a fresh instance be searched, appended to and
        // serialized.
        mVariables = new ArrayList<>();
    }

    //Static method
    public static boolean setValue(String filepath, String varName, String varValue) throws HTException {
        EnvironmentVariable envVariable = readFromFile(filepath);
        if (envVariable == null)
            return false;

        // Only the first entry with a matching name is updated; later entries with the same name
        // stay untouched.
        for(Entry entry : envVariable.mVariables){
            if(varName.equals(entry.getName())){
                entry.setValue(varValue);
                //Save
                return envVariable.saveToFile(filepath, true, false, false);
            }
        }
        // An unmatched name is appended at the end of the list.
        envVariable.mVariables.add(new Entry(varName, varValue));
        return envVariable.saveToFile(filepath, true, false, false);
    }

    // Returns the value of the first matching entry, or null when nothing matches or the file
    // could not be read.
    public static String getValue(String filepath, String varName) {
        EnvironmentVariable envVariable = readFromFile(filepath);
        if (envVariable == null)
            return null;

        for(Entry entry : envVariable.mVariables){
            if(varName.equals(entry.getName())){
                return entry.getValue();
            }
        }
        return null;
    }


/************************************************************************************************/
    //FILE saving
    private boolean saveToFile(String filepath, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm) throws HTException {
        // filepath names the directory that holds the ".env" file, not the file itself.
        File root = new File(filepath);

        if(!root.exists()) {
            root.mkdirs();
            root.mkdir();
        }

        // Returns false without writing when the directory is not writable, which includes a
        // directory that could not be created.
        if (root.canWrite()){
            File reportFile = new File(root, ENVIRONMENTVARIABLEXML_FILEEXT);
            Persister serializer = new Persister();
            try {
                serializer.write(this, reportFile);
                // Permissions are applied with ownerOnly set to false, so they cover all users;
                // the owner then keeps read and write. setValue makes the file readable by
                // everyone, and writable by its owner alone.
                reportFile.setReadable(everyoneReadPerm, false);
                reportFile.setExecutable(everyoneExecPerm, false);
                reportFile.setWritable(everyoneWritePerm, false);
                reportFile.setReadable(true, true);
                reportFile.setWritable(true, true);
                return true;
            } catch (Exception e) {
                // Serialization failures surface as an HTException of type GENERAL rather than a
                // false result.
                throw new HTException(HTException.Type.GENERAL, TAG, e);
            }
        }
        else{
            return false;
        }
    }

    private static EnvironmentVariable readFromFile(String filepath) {
        EnvironmentVariable file = null;

        File root   = new File(filepath);
        File environmentVariableFile = new File(root, ENVIRONMENTVARIABLEXML_FILEEXT);

        /** Instantiate serializer **/
        Persister serializer = new Persister();
        try {
            //Load the file for reading
            file = serializer.read(EnvironmentVariable.class, environmentVariableFile);
        } catch (Exception e) {
            // A missing file falls back to an empty instance; malformed XML or any other read
            // failure gives null.
            file = environmentVariableFile.exists() ? null : new EnvironmentVariable();
        }

        return file;
    }
}
