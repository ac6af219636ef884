/*
 * Stand-in for the InsightCore SDK's airport code helper, which can't be had.
 */
package com.alvonia.insight.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirportCodeUtils {

    private static final Pattern CODE = Pattern.compile("^([a-zA-Z]{3})[0-9-]");

    /** Test servers are named after the airport they stand by, e.g. fra1.example.net: FRA. */
    public static String getAirportCode(String server) {
        Matcher matcher = CODE.matcher(server == null ? "" : server);
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.US) : "";
    }
}
