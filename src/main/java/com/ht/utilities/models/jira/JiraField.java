/*
 * Describes one Jira field as a fixed name plus a value and the error message the server returned
 * for it. The nested Name enum gives each field a display label in English or French and, through
 * toString(), the key used in Jira JSON. getType() maps each name to the value shape that
 * EditJiraIssueTask uses when building its update body. EditJiraIssueTask also writes server
 * errors back into fields with setErrorMsg, after matching Name.toString() against the server's
 * error keys.
 */
package com.ht.utilities.models.jira;

import java.util.Locale;

/**
 * Represent a Jira field
 *
 */
public class JiraField {

    //== DECLARATIONS ========================================================================================================
    public enum Type {
        /**
         * Chooses the update form in EditJiraIssueTask: MULTIPLETEXT as an add with a name object,
         * INTEGER as a numeric set, SINGLETEXT as a text set.
         */
        SINGLETEXT, MULTIPLETEXT, INTEGER
    }

    public enum Name {
        /**
         * Each constant carries an English and a French display label, read through
         * getName(Locale). The key sent to Jira comes from toString() instead.
         */
        SUMMARY ("Summary", "Sommaire"),
        DESCRIPTION ("Description", "Description"),
        EVENTS ("Event count", "Nombre d'événements"),
        STEPSTOREPRODUCE ("Steps to reproduce", "étapes de reproduction"),
        EXPECTEDRESULTS ("Expected results", "Résultats attendus"),
        ACTUALRESULTS ("Actual results", "Résultats actuels"),
        HOWITWORKS ("How it works", "Comment cela fonctionne"),
        WHOITBENEFITS ("Who it benefits", "Qui en bénéficie"),
        ENVIRONMENT ("Environment", "Environnement"),
        ASSIGNEE ("Assignee", "Assigné"),
        AFFECTEDVERSION ("Affected version", "Version affectée"),
        COMPONENT ("Component", "Composant"),
        EMAIL ("Email", "Courriel"),
        FULLNAME ("Full name", "Nom complet"),
        SERVICEDESKID ("Service desk ID", "Identification du service desk"),
        REQUESTTYPEID ("Issue type ID", "Identification du type d'issue"),
        REQUESTFIELDVALUE ("Request field values", "Valeurs de champ requ\ufffdte"),
        RAISEONBEHALFOF ("Raise on behalf of", "Soumettre derri\ufffdre")
        ;

        /**
         * Get the name based off the given locale.
         *
         * @param currentLocale locale at use
         * @return the name
         */
        public String getName(Locale currentLocale){

            // Any French locale, such as France's or Canada's, selects the French label. Every
            // other locale, and null, gets the English one.
            if(currentLocale != null && currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage()))
                return mNameFr;
            else
                return mNameEn;
        }

        private String mNameEn;
        private String mNameFr;

        Name(String nameEn, String nameFr){
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        /**
         * toString for JIRA use.
         *
         * Converts each enum name to its respective Jira name used in communication (English)
         *
         * @return the corresponding jira field name
         */
        @Override
        public String toString(){
            // These keys are sent as JSON keys and matched against the keys of server errors, so
            // changing one changes what the server receives. Enum.valueOf still expects the
            // constant's identifier, not this key.
            switch (this) {
                case SUMMARY:
                    return "summary";
                case DESCRIPTION:
                    return "description";
                case EVENTS:
                    return "customfield_12500";
                case STEPSTOREPRODUCE:
                    return "customfield_10700";
                case EXPECTEDRESULTS:
                    return "customfield_12106";
                case ACTUALRESULTS:
                    return "customfield_12107";
                case HOWITWORKS:
                    return "customfield_12110";
                case WHOITBENEFITS:
                    return "customfield_12111";
                case ENVIRONMENT:
                    return "environment";
                case ASSIGNEE:
                    return "assignee";
                case AFFECTEDVERSION:
                    return "versions";
                case COMPONENT:
                    return "components";
                case EMAIL:
                    return "email";
                case FULLNAME:
                    return "fullName";
                case SERVICEDESKID:
                    return "serviceDeskId";
                case REQUESTTYPEID:
                    return "requestTypeId";
                case REQUESTFIELDVALUE:
                    return "requestFieldValues";
                case RAISEONBEHALFOF:
                    return "raiseOnBehalfOf";
                default:
                    // Reached only by a constant added without a case above.
                    throw new IllegalArgumentException();
            }
        }
    }

    //== VARIABLES ==========================================================================================================
    private Name mName;          //Jira field name
    /**
     * Starts as the empty string or as the text given to a constructor. EditJiraIssueTask replaces
     * it when the server reports an error for this field.
     */
    private String mErrorMsg;    //server received error message
    /**
     * Any object. EditJiraIssueTask turns it into text with String.valueOf before sending it.
     */
    private Object mValue;              //field value

    //== METHODS ============================================================================================================
    /**
     * Constructor
     *
     * @param name      field's name
     */
    public JiraField(Name name) {
        mName = name;
        // With this constructor the error message starts empty rather than null.
        mErrorMsg = "";
        mValue = null;
    }

    /**
     * Constructor
     *
     * @param name      field's name
     * @param errorMsg  field's error message
     */
    public JiraField(Name name, String errorMsg) {
        // Stored as given, so it may be null.
        mName = name;
        mErrorMsg = errorMsg;
        mValue = null;
    }

    /**
     * Constructor
     *
     * @param name      field's name
     * @param errorMsg  field's error message
     * @param value     field's value
     */
    public JiraField(Name name, String errorMsg, Object value) {
        mName = name;
        mErrorMsg = errorMsg;
        mValue = value;
    }

    /**
     * Get the field's name
     *
     * @return  name of field
     */
    public JiraField.Name getName() {
        return mName;
    }

    /**
     * Get the field's type
     *
     * @return  type of field
     */
    public JiraField.Type getType() {
        // AFFECTEDVERSION and COMPONENT are MULTIPLETEXT, EVENTS is INTEGER, and every other
        // current name is SINGLETEXT.
        switch (mName) {
            case SUMMARY:
                return Type.SINGLETEXT;
            case DESCRIPTION:
                return Type.SINGLETEXT;
            case EVENTS:
                return Type.INTEGER;
            case STEPSTOREPRODUCE:
                return Type.SINGLETEXT;
            case EXPECTEDRESULTS:
                return Type.SINGLETEXT;
            case ACTUALRESULTS:
                return Type.SINGLETEXT;
            case HOWITWORKS:
                return Type.SINGLETEXT;
            case WHOITBENEFITS:
                return Type.SINGLETEXT;
            case ENVIRONMENT:
                return Type.SINGLETEXT;
            case ASSIGNEE:
                return Type.SINGLETEXT;
            case AFFECTEDVERSION:
                return Type.MULTIPLETEXT;
            case COMPONENT:
                return Type.MULTIPLETEXT;
            case EMAIL:
                return Type.SINGLETEXT;
            case FULLNAME:
                return Type.SINGLETEXT;
            case SERVICEDESKID:
                return Type.SINGLETEXT;
            case REQUESTTYPEID:
                return Type.SINGLETEXT;
            case REQUESTFIELDVALUE:
                return Type.SINGLETEXT;
            case RAISEONBEHALFOF:
                return Type.SINGLETEXT;
            default:
                // Reached only by a constant added without a case above.
                return null;
        }
    }

    /**
     * Set the error message
     *
     * @param value  error message
     */
    public void setErrorMsg(String value) {
        // Called by EditJiraIssueTask with the server's message for this field after a client
        // error.
        mErrorMsg = value;
    }

    /**
     * Get the field's error message
     *
     * @return  error message
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Set the value to field
     *
     * @param value field's value
     */
    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Get the field's value
     *
     * @return field's value
     */
    public Object getValue() {
        return mValue;
    }
}
