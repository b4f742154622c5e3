/*
 * Holds one Jira issue's id, key, server self link and field list. CreateServiceDeskIssueTask
 * builds one from a creation response, and EditJiraIssueTask uses it for routing, attachment
 * uploads and per-field errors.
 */
package com.ht.utilities.models.jira;

import java.util.List;

/**
 * Represents a Jira issue
 *
 */
public class JiraIssue {

    //== VARIABLES ==========================================================================================================
    private String mId;
    private String mKey;
    /**
     * Base for the attachment URLs of both tasks, which append "/attachment" or "/attachments" to
     * it.
     */
    private String mSelfHandle;
    private List<JiraField> mFields;

    //== METHODS ============================================================================================================
    /**
     * Constructor
     *
     * @param id          the id of the jira issue
     * @param key         the key of the jira issue
     * @param selfHandle  the server path of the issue
     * @param fields      the fields related to the issue
     */
    public JiraIssue(String id, String key, String selfHandle, List<JiraField> fields) {
        mId = id;
        mKey = key;
        mSelfHandle = selfHandle;
        // The list is kept by reference, not copied, so changes made through getFields() or to its
        // JiraField objects show up here.
        mFields = fields;
    }

    /**
     * Get the id of the issue
     *
     * @return the id of the issue
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the key of the issue
     *
     * @return the key of the issue
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Get the server path of the issue
     *
     * @return self handle
     */
    public String getSelfHandle() {
        return mSelfHandle;
    }

    /**
     * Get the list of fields
     *
     * @return list of JiraFields
     */
    public List<JiraField> getFields() {
        return mFields;
    }

    /**
     * Get a field using a JiraField Name
     *
     * @param name a jira field name
     * @return a jira field, null if none matches
     */
    public JiraField getField(JiraField.Name name) {
        // Scans the list in order and returns the first field with the given name. The list must
        // not be null, and an empty list yields null.
        for(JiraField field : mFields) {
            if(field.getName().equals(name)) {
                return field;
            }
        }

        return null;
    }
}
