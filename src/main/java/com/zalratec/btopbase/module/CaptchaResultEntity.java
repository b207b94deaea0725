/*
 * Gson target for a code-request reply; error stays null when absent.
 */
package com.zalratec.btopbase.module;

public class CaptchaResultEntity {
    private ErrorEntity error;

    public ErrorEntity getError() {
        return error;
    }
}
