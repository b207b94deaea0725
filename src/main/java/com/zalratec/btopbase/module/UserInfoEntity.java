/*
 * Account data that Gson reads from server replies and SPHelper saves as JSON. Gson matches fields
 * by name, so the JSON key _akey fills _akey, and error carries a failure message.
 */
package com.zalratec.btopbase.module;

public class UserInfoEntity {
    private String _akey;
    private String email;
    private Verified verified;
    private ErrorEntity error;

    public String get_Akey() {
        return _akey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Verified getVerified() {
        return verified;
    }

    public ErrorEntity getError() {
        return error;
    }

    public static class Verified {
        private int email;

        public int getEmail() {
            return email;
        }
    }
}
