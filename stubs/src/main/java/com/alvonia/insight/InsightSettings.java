/*
 * Stand-in for the InsightCore SDK's stored settings, which can't be had: kept in the SDK's own
 * shared preferences, so they outlive a restart.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class InsightSettings {

    private static final String GUID = "GUID";
    private static final String LTR_CRITERIA_SET = "LTR_CRITERIA_SET";
    private static final String SESSION_ID = UUID.randomUUID().toString();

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

    /** The id of this run of the app's process. */
    public String getSessionId() {
        return SESSION_ID;
    }

    /** ICMP_PING_SERVERS of insightconfig, comma separated. */
    public String[] getIcmpPingServers() {
        String servers = InsightCore.getInsightConfig().get("ICMP_PING_SERVERS");
        return servers.isEmpty() ? new String[0] : servers.split(",");
    }

    /** The name of the LtrCriteriaTypes value that orders the ICMP ping servers. */
    public String getLtrCriteriaType() {
        return InsightCore.getInsightConfig().get("LTR_CRITERIA_TYPE");
    }

    /** The ICMP ping servers' counters, one JSON text each. */
    public Set<String> getLtrCriteriaSet() {
        return preferences.getStringSet(LTR_CRITERIA_SET, new HashSet<String>());
    }

    public void setLtrCriteriaSet(Set<String> criteria) {
        preferences.edit().putStringSet(LTR_CRITERIA_SET, criteria).commit();
    }

    boolean isEnabled(String service) {
        return preferences.getBoolean(service, false);
    }

    void setEnabled(String service, boolean enabled) {
        preferences.edit().putBoolean(service, enabled).commit();
    }
}
