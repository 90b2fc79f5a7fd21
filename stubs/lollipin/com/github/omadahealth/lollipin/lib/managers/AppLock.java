// Stands in for the lollipin library (com.github.omadahealth.lollipin), which no registry here serves.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stores and checks the passcode. Only a SHA-256 hex digest of the passcode is kept, in the
 * SharedPreferences file PREFS_NAME under KEY_PASSCODE; every read goes to the preferences.
 */
public class AppLock {
    /** SharedPreferences file of the app lock. */
    public static final String PREFS_NAME = "lollipin_app_lock";
    /** Key of the passcode digest (SHA-256, lowercase hex). */
    public static final String KEY_PASSCODE = "passcode_sha256";

    /** SecureCodeActivity types that ask for the existing passcode: disable, change, unlock. */
    private static final int TYPE_DISABLE = 1;
    private static final int TYPE_CHANGE = 2;
    private static final int TYPE_UNLOCK = 4;

    private final SharedPreferences prefs;
    private boolean pinChallengeCancelled;

    AppLock(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPasscodeSet() {
        return prefs.contains(KEY_PASSCODE);
    }

    /** Stores the passcode (as its digest); null removes it. */
    public void setPasscode(String passcode) {
        SharedPreferences.Editor editor = prefs.edit();
        if (passcode == null) {
            editor.remove(KEY_PASSCODE);
        } else {
            editor.putString(KEY_PASSCODE, sha256(passcode));
        }
        editor.commit();
    }

    /** The stored digest (not the plain passcode), or null when none is set. */
    public String getPasscode() {
        return prefs.getString(KEY_PASSCODE, null);
    }

    /** True if a passcode is set and the given one matches it. */
    public boolean checkPasscode(String passcode) {
        String stored = getPasscode();
        return passcode != null && stored != null && stored.equals(sha256(passcode));
    }

    public void setPinChallengeCancelled(boolean cancelled) {
        this.pinChallengeCancelled = cancelled;
    }

    /** True only where an existing passcode is asked for (disable, change, unlock). */
    public boolean shouldShowForgot(int type) {
        return type == TYPE_DISABLE || type == TYPE_CHANGE || type == TYPE_UNLOCK;
    }

    static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
