package com.mivolin.pickupplus.utils;

import android.util.Patterns;

/**
 * The rules that sign-in and registration check before anything is sent.
 */
public class Validator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 6 characters, as the registration message says.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }
}
