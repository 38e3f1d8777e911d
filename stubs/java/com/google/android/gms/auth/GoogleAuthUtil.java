/*
 * Stand-in for the sign-in library's token service (package com.google.android.gms.auth). Sign-in
 * is not rebuilt: a token is granted for any "com.google" account the phone's AccountManager holds,
 * and refused for any other name, with the exception its caller handles as "the user must act".
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    private static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh token for an account of the phone; otherwise refused with an intent to the phone's
     * add-account screen, the one place the user could act.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (hasAccount(context, accountName)) {
            return UUID.randomUUID().toString();
        }
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
        throw new UserRecoverableAuthException("NeedPermission", intent);
    }

    /**
     * The background form: the same grant; refused without an intent, as the user is left to act
     * later.
     */
    public static String getTokenWithNotification(Context context, String accountName, String scope,
            Bundle extras, String authority, Bundle syncBundle)
            throws IOException, UserRecoverableNotifiedException, GoogleAuthException {
        if (hasAccount(context, accountName)) {
            return UUID.randomUUID().toString();
        }
        throw new UserRecoverableNotifiedException("UserRecoverableNotified");
    }

    /**
     * Tokens are not kept, so there is none to clear.
     */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
