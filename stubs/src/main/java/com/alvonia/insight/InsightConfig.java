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
}
