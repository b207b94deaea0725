/*
 * Gson target for an error object; message holds its text.
 */
package com.zalratec.btopbase.module;

public class ErrorEntity {
    private String message;

    public String getMessage() {
        return message;
    }
}
