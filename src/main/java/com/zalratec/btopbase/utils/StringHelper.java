package com.zalratec.btopbase.utils;

import java.util.regex.Pattern;

public class StringHelper {
    /**
     * The last part must be two or more letters, so "a@b" fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean checkEmail(String email) {
        return EMAIL.matcher(email).matches();
    }
}
