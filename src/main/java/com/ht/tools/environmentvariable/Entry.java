/*
 * One name and value pair of the EnvironmentVariable file.
 */
package com.ht.tools.environmentvariable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Each Entry is an Entry element with name and value attributes; value is optional, so getValue
 * can return null.
 */
@Root(name = "Entry")
public class Entry {
    @Attribute(name = "name")
    private String mName;
    @Attribute(name = "value", required = false)
    private String mValue;

    /**
     * This empty constructor lets the XML reader create an Entry before it fills the fields.
     */
    public Entry() {
    }

    public Entry(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
