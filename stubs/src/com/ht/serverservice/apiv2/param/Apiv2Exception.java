/* Stand-in for the cloud client library (not in this repo): an error the service or its files raise. */
package com.ht.serverservice.apiv2.param;

public class Apiv2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /** Both spellings of the invalid password code are kept, as the callers read both. */
    public enum Type {
        CLONED(100), IO(101), OUTOFSYNC(102), MAX_CAL_REACHED(200), EXPIRED(202),
        UNDEFINED(300), MISSING_PARAMETERS(301), INVALID_IDENTIFIER(302), INVALID_UUID(303), INVALID_PROFILEUUID(304),
        INVALID_EMAIL(305), USER_UNEXIST(306), USER_INVALID_PASSWORD(307), USER_INVALID_PASSOWRD(308),
        ACCOUNT_UNEXIST(309), DISTRIBUTION_UNEXIST(310), PERMISSION_DENIED(311), MAX_ACTIVATIONS_REACHED(312),
        CLIENT_REVOKED(313), JWTTOKEN_NOTVALID(314), PERSONNALTOKEN_REVOKED(315), PERSONNALTOKED_EXPIRED(316),
        PROFILE_ALREADY_CONNECTED(317), MAX_PAL_REACHED(318), CONNECTION_ALREADY_CLOSED(319), CONNECTION_EXPIRED(320),
        DISPLAY_NAME_NIP_ERROR(321), PICTURE_EXTENSION(322), FILE_EXTENSION(323), AVATAR_SIZE(324);

        private final int mCode;

        Type(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    public final Type ExceptionType;

    public Apiv2Exception(Type type) {
        super(type.toString());
        ExceptionType = type;
    }
}
