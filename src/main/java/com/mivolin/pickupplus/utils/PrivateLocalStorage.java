/*
 * Keeps the app's small persistent settings in one private SharedPreferences file named "pp_db":
 * the auth token, a registration counter with the last auth email, EULA, ads, session, dialog and
 * notification flags. It also offers a network check. Callers go through getInstance, which binds
 * the shared prefs and context on the first call. Every setter writes one or two keys and commits
 * at once. Each getter supplies its own default for a key that was never written.
 */
package com.mivolin.pickupplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PrivateLocalStorage {
    private static final String PREFS_NAME = "pp_db";
    private static PrivateLocalStorage instance = null;
    private static SharedPreferences prefs = null;
    private static Context context = null;

    /**
     * Only the first call stores its Context and opens the prefs. Later calls ignore the argument,
     * so isOnline always uses that first context.
     */
    public static PrivateLocalStorage getInstance(Context c) {
        if(instance == null) {
            context = c;
            instance = new PrivateLocalStorage();
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return instance;
    }

    public String getToken() {
        // The default is the four-letter string "null", not a null reference. A token literally
        // saved as "null" therefore reads as absent.
        return prefs.getString("token", "null");
    }

    public boolean hasToken() {
        return !getToken().equals("null");
    }

    public void saveToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        // commit writes synchronously, so a hasToken call right after saveToken already sees the
        // new value.
        editor.commit();
    }

    public void removeToken() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("token");
        editor.commit();
    }

    public boolean isAuthenticationSkipped() {
        return prefs.getBoolean("authenticationSkipped", false);

    }

    public void setAuthenticationSkipped(boolean skipped) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("authenticationSkipped", skipped);
        editor.commit();
    }

    public String getLastAuthEmail() {
        return prefs.getString("lastAuthEmail", null);
    }

    public void setLastAuthEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastAuthEmail", email);
        editor.commit();
    }

    /**
     * The counter and the email are updated in one commit. Starting from a missing key, the first
     * call stores 1.
     */
    public void addRegistration(String email) {
        int registerCount = prefs.getInt("registerCount", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("registerCount", registerCount + 1);
        editor.putString("lastAuthEmail", email);
        editor.commit();
    }

    public boolean canRegister() {
        // The count is three after three addRegistration calls, so this then returns false until
        // removeRegisterCount runs.
        return getRegisterCount() < 3;
    }

    public void setRemovedAds(boolean removed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("removedAds", removed);
        editor.commit();
    }

    public boolean hasRemovedAds() {
        return prefs.getBoolean("removedAds", false);
    }

    public int getRegisterCount() {
        return prefs.getInt("registerCount", 0);
    }

    public void removeRegisterCount() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key rather than writing 0 works the same, because getRegisterCount falls
        // back to 0.
        editor.remove("registerCount");
        editor.commit();
    }

    public void removePostSubmitTimestamp() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("postSubmitTimestamp");
        editor.commit();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as offline, as does a network that
        // is neither connected nor connecting.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    public boolean getStartSession() {
        // This defaults to true, so a fresh install reads as the start of a session until
        // setStartSession(false) is called.
        return prefs.getBoolean("startSession", true);
    }

    public void setStartSession(boolean startSession) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSession", startSession);
        editor.commit();
    }

    public boolean getHasLikeInterstitialShown() {
        return prefs.getBoolean("hasLikeInterstitialShown", false);
    }

    public void setHasLikeInterstitialShown(boolean hasLikeInterstitialShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasLikeInterstitialShown", hasLikeInterstitialShown);
        editor.commit();
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean("eulaAccepted", false);
    }

    public void setEulaAccepted(boolean accepted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("eulaAccepted", accepted);
        editor.commit();
    }

    public void removeLanguage() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("language");
        editor.commit();
    }

    public void setWhatsNewDialogShown(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        // Each version gets its own key, so version 12 writes "whatsnew_12". Marking one version
        // leaves the others unshown.
        editor.putBoolean("whatsnew_" + version, true);
        editor.commit();
    }

    public boolean shownWhatsNewDialog(int version) {
        return prefs.getBoolean("whatsnew_" + version, false);
    }

    public boolean isForumRequested() {
        return prefs.getBoolean("forumRequested", false);
    }

    public void setForumRequested(boolean requested) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("forumRequested", requested);
        editor.commit();
    }

    public boolean isNotificationEnabled() {
        // Notifications count as enabled until they are explicitly set to false.
        return prefs.getBoolean("notificationEnabled", true);
    }

    public void setNotificationEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notificationEnabled", enabled);
        editor.commit();
    }
}
