/*
 * Stand-in for the sign-in library's token service (package com.google.android.gms.auth). Sign-in
 * is not rebuilt: this phone has no sign-in service, so no account ever gets a token. Each request
 * is refused with the exception its caller handles as "the user must grant access".
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Refused with an intent to the phone's add-account screen, the one place the user could act.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
        throw new UserRecoverableAuthException("NeedPermission", intent);
    }

    /**
     * The background form: refused without an intent, as the user is left to act later.
     */
    public static String getTokenWithNotification(Context context, String accountName, String scope,
            Bundle extras, String authority, Bundle syncBundle)
            throws IOException, UserRecoverableNotifiedException, GoogleAuthException {
        throw new UserRecoverableNotifiedException("UserRecoverableNotified");
    }

    /**
     * No token is ever handed out, so there is none to clear.
     */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
