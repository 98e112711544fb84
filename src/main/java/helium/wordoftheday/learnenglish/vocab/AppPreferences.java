/*
 * Stores the app's settings, flags and counters as key-value pairs in a private SharedPreferences
 * file named wotd. Each getter reads one key and supplies its own default when the key is unset.
 * Each setter opens a fresh editor, writes one or two keys and saves them with either apply or
 * commit. No state is kept in memory beyond the Context, so every instance reads and writes the
 * same stored values.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.feed.AppInstallUtils;

public class AppPreferences {
    /**
     * Kept for the object's lifetime, and every read and write reaches the preferences file
     * through it.
     */
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * The preferences are looked up again on each call rather than cached. Android returns the
     * same instance for a given file name within a process, so readers and writers share one
     * store.
     */
    private SharedPreferences getPrefs(){
        return context.getSharedPreferences("wotd", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so all of a setter's puts must go through the single editor
     * it obtained before apply or commit.
     */
    private SharedPreferences.Editor getEditor(){
        return getPrefs().edit();
    }

    /**
     * Returns true at once when AppInstallUtils reports an install not from the Play Store.
     * Otherwise the result is the stored adsRemoved flag, which is false if it was never written.
     */
    public boolean shouldShowAds() {
        if(!AppInstallUtils.isInstalledFromPlayStore(context)){
            return true;
        }

        return getPrefs().getBoolean("adsRemoved", false);
    }

    /**
     * True once the ad-free upgrade has been bought or restored.
     */
    public boolean isProUser() {
        return getPrefs().getBoolean("adsRemoved", false);
    }

    public boolean hasFreeTrial() {
        return getPrefs().getBoolean("freeTrial", false);
    }

    /**
     * Package-private, so only classes in this package can set or clear the adsRemoved flag read
     * by isProUser and shouldShowAds.
     */
    void markAdsRemoved() {
        getEditor().putBoolean("adsRemoved", true).apply();
    }

    void clearAdsRemoved() {
        getEditor().putBoolean("adsRemoved", false).apply();
    }

    public boolean getAreNotificationsEnabled() {
        // The default is true below API 33 and false from API 33 on. On newer systems
        // notifications therefore count as off until enableNotifications stores true.
        boolean defaultStatus = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        return getPrefs().getBoolean("notificationsStatus", defaultStatus);
    }

    public boolean getIsFabricEnabled() {
        return getPrefs().getBoolean("fabric", true);
    }

    public void disableFabric() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("fabric", false);
        editor.apply();
    }

    public void enableFabric() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("fabric", true);
        editor.apply();
    }

    public boolean getIsFirebaseMessagingEnabled() {
        return getPrefs().getBoolean("firebaseMessaging", true);
    }

    public boolean getIsFirebaseAnalyticsEnabled() {
        return getPrefs().getBoolean("firebaseAnalytics", true);
    }

    public void disableFirebaseAnalytics() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("firebaseAnalytics", false);
        editor.apply();
    }

    public void enableFirebaseAnalytics() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("firebaseAnalytics", true);
        editor.apply();
    }

    public void disableFirebaseMessaging() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("firebaseMessaging", false);
        editor.apply();
    }

    public void enableFirebaseMessaging() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("firebaseMessaging", true);
        editor.apply();
    }

    public void disableNotifications() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("notificationsStatus", false);
        editor.apply();
    }

    public void enableNotifications() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("notificationsStatus", true);
        editor.apply();
    }

    /**
     * Uses commit, which writes synchronously before returning, unlike the apply calls elsewhere
     * that write in the background. The other int setters here and incrementPqCountToday do the
     * same.
     */
    public void setTrancheId(int id) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("trancheId", id);
        editor.commit();
    }

    public int getTrancheId() {
        return getPrefs().getInt("trancheId", 0);
    }

    public boolean getIsPreferenceBasedAdsEnabled() {
        return getPrefs().getBoolean("preferenceBasedAds", true);
    }

    public void disablePreferenceBasedAds() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("preferenceBasedAds", false);
        editor.apply();
    }

    public void enablePreferenceBasedAds() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("preferenceBasedAds", true);
        editor.apply();
    }

    /**
     * The key string is spelled identically here and in getNotificationHour. Changing only one of
     * them would lose the stored hour.
     */
    public void setNotificationHour(int hour) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("notiificationHour", hour);
        editor.commit();
    }

    public int getNotificationHour() {
        // An unset hour defaults to 17 and an unset minute (getNotificationMinute) to 0, giving
        // 17:00.
        return getPrefs().getInt("notiificationHour", 17);
    }

    public boolean getIsAlwaysEnabled() {
        return true;
    }

    public void resetAdShowCount() {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("adShowCount", 0);
        editor.apply();
    }

    public void incrementAdShowCount() {
        SharedPreferences.Editor editor = getEditor();
        // Reads the current count, 0 if unset, and writes count + 1. For example, three calls
        // after resetAdShowCount leave 3.
        int count = getPrefs().getInt("adShowCount", 0);
        editor.putInt("adShowCount", count + 1);
        editor.apply();
    }

    public void setNotificationMinute(int minute) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("notiificationMinute", minute);
        editor.commit();
    }

    public int getNotificationMinute() {
        return getPrefs().getInt("notiificationMinute", 0);
    }

    public int getPqCountToday() {
        return getPrefs().getInt("pqCountToday", 0);
    }

    /**
     * Reads any int key with 0 as the default. It pairs with saveInt, which writes any int key.
     */
    public int getIntValue(String pref) {
        return getPrefs().getInt(pref, 0);
    }

    public void incrementPqCountToday() {
        SharedPreferences.Editor editor = getEditor();
        // Reads through getPqCountToday, so an unset count becomes 1 after the first call.
        editor.putInt("pqCountToday", getPqCountToday() + 1);
        editor.commit();
    }

    public boolean getIsOlderThan16() {
        // Defaults to true, so a user counts as older than 16 until clearOlderThan16 stores false.
        return getPrefs().getBoolean("olderThan16", true);
    }

    public boolean getIsSegmentSet() {
        return getPrefs().getBoolean("segmentSet", false);
    }

    public void markOlderThan16() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("olderThan16", true);
        editor.apply();
    }

    /**
     * Returns whether the user was already marked older than 16, and marks it.
     */
    public boolean markOlderThan16Check() {
        boolean olderThan16 = getIsOlderThan16();
        markOlderThan16();
        return olderThan16;
    }

    public void clearOlderThan16() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("olderThan16", false);
        editor.apply();
    }

    public int getUserId() {
        return getPrefs().getInt("userId", 0);
    }

    public void setUserId(int userId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("userId", userId);
        editor.commit();
    }

    /**
     * Writes subsSegment and segmentSet through one editor, so a single apply saves both.
     * getIsSegmentSet reads the second key.
     */
    public void setSegmentSubscribed() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("subsSegment", true);
        editor.putBoolean("segmentSet", true);
        editor.apply();
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setOverlayShown() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("overlayShown", true);
        editor.apply();
    }

    public boolean isOverlayShown() {
        return getPrefs().getBoolean("overlayShown", false);
    }
}
