/*
 * Stand-in for the InsightCore SDK's configuration, which can't be had: the keys of
 * res/raw/insightconfig (Java properties), read by InsightCore.init. A system property
 * insight.KEY overrides a key, e.g. to point a run at a server on another port.
 */
package com.alvonia.insight;

import java.util.Properties;

public class InsightConfig {

    private final Properties properties;

    InsightConfig(Properties properties) {
        this.properties = properties;
    }

    String get(String key) {
        return System.getProperty("insight." + key, properties.getProperty(key, ""));
    }

    public String UPLOAD_URL() {
        return get("UPLOAD_URL");
    }

    public String PROJECT_ID() {
        return get("PROJECT_ID");
    }

    /** host of the speed-test control server */
    public String P3ST_CONTROL_SERVER() {
        return get("P3ST_CONTROL_SERVER");
    }

    public int P3ST_CUSTOM_TCP_PORT() {
        return Integer.parseInt(get("P3ST_CUSTOM_TCP_PORT"));
    }

    public int P3ST_NUMBER_OF_SOCKETS() {
        return Integer.parseInt(get("P3ST_NUMBER_OF_SOCKETS"));
    }

    public boolean P3ST_USE_ICMP_PING() {
        return Boolean.parseBoolean(get("P3ST_USE_ICMP_PING"));
    }

    public String P3ST_ICMP_SERVER() {
        return get("P3ST_ICMP_SERVER");
    }

    /** host:port of the GeoIP service */
    public String GEOIP_SERVER() {
        return get("GEOIP_SERVER");
    }

    public boolean GEOIP_MOBILE_ENABLED() {
        return Boolean.parseBoolean(get("GEOIP_MOBILE_ENABLED"));
    }

    public boolean STATSMANAGER_LEGACY_ENABLED() {
        return Boolean.parseBoolean(get("STATSMANAGER_LEGACY_ENABLED"));
    }

    public boolean BANDWDITH_TEST_MANAGER_GET_IMEI_IMSI() {
        return Boolean.parseBoolean(get("BANDWDITH_TEST_MANAGER_GET_IMEI_IMSI"));
    }

    public boolean CLEAR_LTR_LOCATION_INFO() {
        return Boolean.parseBoolean(get("CLEAR_LTR_LOCATION_INFO"));
    }
}
