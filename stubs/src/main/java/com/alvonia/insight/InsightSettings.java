/*
 * Stand-in for the InsightCore SDK's stored settings, which can't be had: kept in the SDK's own
 * shared preferences, so they outlive a restart.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InsightSettings {

    private static final String GUID = "GUID";

    private final SharedPreferences preferences;

    public InsightSettings(Context context) {
        preferences = context.getSharedPreferences("insight_settings", Context.MODE_PRIVATE);
    }

    /** The random id of this installation, made once and kept. */
    public String getGuid() {
        String guid = preferences.getString(GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            preferences.edit().putString(GUID, guid).commit();
            InsightCore.guidCreated(guid);
        }
        return guid;
    }

    boolean isEnabled(String service) {
        return preferences.getBoolean(service, false);
    }

    void setEnabled(String service, boolean enabled) {
        preferences.edit().putBoolean(service, enabled).commit();
    }
}
