/*
 * Stores user preferences and upload-service state in the default SharedPreferences, one key per
 * value. Each getter reads its key with a fixed default that stands for the unset state. Each
 * setter writes one key through its own editor and commit(). PokeFitApp relies on some of these
 * defaults as markers: a user device ID of -1 or an empty unique activity ID is replaced with a
 * generated one, and disabling the service writes the defaults back.
 */
package com.alvonia.insight.pokefit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {

    /**
     * Handle to the app-wide default preferences; every AppSettings built from the same app
     * resolves to the same store, so a write through one instance is visible through another.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * The key strings are the stored identity of each value; renaming one orphans data saved under
     * the old key, and the getter then falls back to its default.
     */
    private static final String PFK_INS_ACK_PRIVACY = "PFK_INS_ACK_PRIVACY";
    private static final String PFK_INS_ACK_TERMS = "PFK_INS_ACK_TERMS";
    private static final String PFK_INS_SETTINGS_GENDER = "PFK_INS_SETTINGS_GENDER";
    private static final String PFK_INS_SETTINGS_AGE = "PFK_INS_SETTINGS_AGE";
    private static final String PFK_INS_SETTINGS_HEIGHT = "PFK_INS_SETTINGS_HEIGHT";
    private static final String PFK_INS_SETTINGS_WEIGHT = "PFK_INS_SETTINGS_WEIGHT";
    private static final String PFK_INS_SETTINGS_KEEP_SCREEN_ON = "PFK_INS_SETTINGS_KEEP_SCREEN_ON";
    private static final String PFK_INS_SETTINGS_SHOW_OVERLAY = "PFK_INS_SETTINGS_SHOW_OVERLAY";
    private static final String PFK_INS_SETTINGS_SHOW_NOTIFICATION = "PFK_INS_SETTINGS_SHOW_NOTIFICATION";
    private static final String PFK_INS_OVERLAY_SHOW_POSITION_X = "PFK_INS_OVERLAY_SHOW_POSITION_X";
    private static final String PFK_INS_OVERLAY_SHOW_POSITION_Y = "PFK_INS_OVERLAY_SHOW_POSITION_Y";
    private static final String PFK_INS_SETTINGS_IS_METRIC_MEASUREMENT_SYSTEM = "PFK_INS_SETTINGS_IS_METRIC_MEASUREMENT_SYSTEM";
    private static final String PFK_INS_WALGREENS_TRANSACTION_ID = "PFK_INS_WALGREENS_TRANSACTION_ID";
    private static final String PFK_INS_WALGREENS_ACCESS_TOKEN = "PFK_INS_WALGREENS_ACCESS_TOKEN";
    private static final String PFK_INS_WALGREENS_ACCESS_TOKEN_EXPIRATION_DATE = "PFK_INS_WALGREENS_ACCESS_TOKEN_EXPIRATION_DATE";
    private static final String PFK_INS_WALGREENS_REFRESH_TOKEN = "PFK_INS_WALGREENS_REFRESH_TOKEN";
    private static final String PFK_INS_WALGREENS_REFRESH_TOKEN_EXPIRATION_DATE = "PFK_INS_WALGREENS_REFRESH_TOKEN_EXPIRATION_DATE";
    private static final String PFK_INS_WALGREENS_WELCOME_MESSAGE = "PFK_INS_WALGREENS_WELCOME_MESSAGE";
    private static final String PFK_INS_WALGREENS_ENABLED = "PFK_INS_WALGREENS_ENABLED";
    private static final String PFK_INS_WALGREENS_USER_DEVICE_ID = "PFK_INS_WALGREENS_USER_DEVICE_ID";
    private static final String PFK_INS_WALGREENS_UNIQUE_ACTIVITY_ID = "PFK_INS_WALGREENS_UNIQUE_ACTIVITY_ID";

    /**
     * getDefaultSharedPreferences derives the file from the context's package, so this class does
     * not choose the file name.
     */
    public AppSettings(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns false until setAckPrivacy(true) has been committed; PokeFitApp.onCreate uses it to
     * decide whether session tracking starts at all.
     */
    public boolean getAckPrivacy() {
        return mSharedPreferences.getBoolean(PFK_INS_ACK_PRIVACY, false);
    }

    /**
     * commit() writes synchronously on the calling thread and returns a success flag that is
     * discarded here; every setter in this class follows the same pattern.
     */
    public void setAckPrivacy(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_ACK_PRIVACY, newValue).commit();
    }

    /**
     * PokeFitApp reads this only when privacy is not acknowledged, to decide whether to post the
     * policy-update notification.
     */
    public boolean getAckTerms() {
        return mSharedPreferences.getBoolean(PFK_INS_ACK_TERMS, false);
    }

    public void setAckTerms(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_ACK_TERMS, newValue).commit();
    }

    /**
     * Stored as a plain int with default 0 and no range check, so callers decide which codes are
     * valid.
     */
    public int getSettingsGender() {
        return mSharedPreferences.getInt(PFK_INS_SETTINGS_GENDER, 0);
    }

    public void setSettingsGender(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_SETTINGS_GENDER, newValue).commit();
    }

    /**
     * A fresh install reports age 20, height 175 and weight 70; the setters accept any int,
     * including zero or negatives.
     */
    public int getSettingsAge() {
        return mSharedPreferences.getInt(PFK_INS_SETTINGS_AGE, 20);
    }

    public void setSettingsAge(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_SETTINGS_AGE, newValue).commit();
    }

    public int getSettingsHeight() {
        return mSharedPreferences.getInt(PFK_INS_SETTINGS_HEIGHT, 175);
    }

    public void setSettingsHeight(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_SETTINGS_HEIGHT, newValue).commit();
    }

    public int getSettingsWeight() {
        return mSharedPreferences.getInt(PFK_INS_SETTINGS_WEIGHT, 70);
    }

    public void setSettingsWeight(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_SETTINGS_WEIGHT, newValue).commit();
    }

    /**
     * Keep-screen-on and show-notification default to true while show-overlay defaults to false,
     * so the overlay stays off until it is enabled.
     */
    public boolean getSettingsKeepScreenOn() {
        return mSharedPreferences.getBoolean(PFK_INS_SETTINGS_KEEP_SCREEN_ON, true);
    }

    public void setSettingsKeepScreenOn(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_SETTINGS_KEEP_SCREEN_ON, newValue).commit();
    }

    public boolean getSettingsShowOverlay() {
        return mSharedPreferences.getBoolean(PFK_INS_SETTINGS_SHOW_OVERLAY, false);
    }

    public void setSettingsShowOverlay(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_SETTINGS_SHOW_OVERLAY, newValue).commit();
    }

    public boolean getSettingsShowNotification() {
        return mSharedPreferences.getBoolean(PFK_INS_SETTINGS_SHOW_NOTIFICATION, true);
    }

    public void setSettingsShowNotification(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_SETTINGS_SHOW_NOTIFICATION, newValue).commit();
    }

    /**
     * Position is stored per axis, each defaulting to 10; X and Y are written by separate commits,
     * so a read between the two calls can see a new X with an old Y.
     */
    public int getOverlayPositionX() {
        return mSharedPreferences.getInt(PFK_INS_OVERLAY_SHOW_POSITION_X, 10);
    }

    public void setOverlayPositionX(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_OVERLAY_SHOW_POSITION_X, newValue).commit();
    }

    public int getOverlayPositionY() {
        return mSharedPreferences.getInt(PFK_INS_OVERLAY_SHOW_POSITION_Y, 10);
    }

    public void setOverlayPositionY(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_OVERLAY_SHOW_POSITION_Y, newValue).commit();
    }

    public boolean getIsMetricMeasurementSystem() {
        return mSharedPreferences.getBoolean(PFK_INS_SETTINGS_IS_METRIC_MEASUREMENT_SYSTEM, true);
    }

    public void setIsMetricMeasurementSystem(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_SETTINGS_IS_METRIC_MEASUREMENT_SYSTEM, newValue).commit();
    }

    /**
     * -1 means no transaction; PokeFitApp writes -1 back when it disables the service, matching
     * this default.
     */
    public long getTransactionId() {
        return mSharedPreferences.getLong(PFK_INS_WALGREENS_TRANSACTION_ID, -1);
    }

    public void setTransactionId(long newValue) {
        mSharedPreferences.edit().putLong(PFK_INS_WALGREENS_TRANSACTION_ID, newValue).commit();
    }

    /**
     * Both tokens use the empty default as their unset value, and PokeFitApp clears both to it
     * when the service is disabled.
     */
    public String getAccessToken() {
        return mSharedPreferences.getString(PFK_INS_WALGREENS_ACCESS_TOKEN, "");
    }

    public void setAccessToken(String newValue) {
        mSharedPreferences.edit().putString(PFK_INS_WALGREENS_ACCESS_TOKEN, newValue).commit();
    }

    /**
     * Both expiration values default to 0 and are reset to 0 together with the tokens.
     */
    public long getAccessTokenExpirationDate() {
        return mSharedPreferences.getLong(PFK_INS_WALGREENS_ACCESS_TOKEN_EXPIRATION_DATE, 0);
    }

    public void setAccessTokenExpirationDate(long newValue) {
        mSharedPreferences.edit().putLong(PFK_INS_WALGREENS_ACCESS_TOKEN_EXPIRATION_DATE, newValue).commit();
    }

    public String getRefreshToken() {
        return mSharedPreferences.getString(PFK_INS_WALGREENS_REFRESH_TOKEN, "");
    }

    public void setRefreshToken(String newValue) {
        mSharedPreferences.edit().putString(PFK_INS_WALGREENS_REFRESH_TOKEN, newValue).commit();
    }

    public long getRefreshTokenExpirationDate() {
        return mSharedPreferences.getLong(PFK_INS_WALGREENS_REFRESH_TOKEN_EXPIRATION_DATE, 0);
    }

    public void setRefreshTokenExpirationDate(long newValue) {
        mSharedPreferences.edit().putLong(PFK_INS_WALGREENS_REFRESH_TOKEN_EXPIRATION_DATE, newValue).commit();
    }

    public boolean getWalgreensWelcomeMessageShown() {
        return mSharedPreferences.getBoolean(PFK_INS_WALGREENS_WELCOME_MESSAGE, false);
    }

    public void setWalgreensWelcomeMessageShown(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_WALGREENS_WELCOME_MESSAGE, newValue).commit();
    }

    /**
     * PokeFitApp rewrites this on each start of the main process from the network country code, so
     * a value set elsewhere lasts only until the next launch.
     */
    public boolean getWalgreensEnabled() {
        return mSharedPreferences.getBoolean(PFK_INS_WALGREENS_ENABLED, false);
    }

    public void setWalgreensEnabled(boolean newValue) {
        mSharedPreferences.edit().putBoolean(PFK_INS_WALGREENS_ENABLED, newValue).commit();
    }

    /**
     * -1 marks an unset ID; PokeFitApp.onCreate replaces it once with a generated random ID, which
     * is then kept across launches.
     */
    public int getUserDeviceId() {
        return mSharedPreferences.getInt(PFK_INS_WALGREENS_USER_DEVICE_ID, -1);
    }

    public void setUserDeviceId(int newValue) {
        mSharedPreferences.edit().putInt(PFK_INS_WALGREENS_USER_DEVICE_ID, newValue).commit();
    }

    /**
     * An empty value marks an unset ID; PokeFitApp.onCreate generates a random one when it finds
     * it empty and stores it permanently.
     */
    public String getUniqueActivityId() {
        return mSharedPreferences.getString(PFK_INS_WALGREENS_UNIQUE_ACTIVITY_ID, "");
    }

    public void setUniqueActivityId(String newValue) {
        mSharedPreferences.edit().putString(PFK_INS_WALGREENS_UNIQUE_ACTIVITY_ID, newValue).commit();
    }
}
