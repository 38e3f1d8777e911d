/*
 * Stand-in for the sign-in library's base auth failure (package com.google.android.gms.auth).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
