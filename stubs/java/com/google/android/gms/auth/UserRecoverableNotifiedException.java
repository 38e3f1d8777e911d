/*
 * Stand-in for the sign-in library's auth failure whose fix has been left to the user as a
 * notification (package com.google.android.gms.auth).
 */
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
