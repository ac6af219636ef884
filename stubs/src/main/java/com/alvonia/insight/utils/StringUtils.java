/*
 * Stand-in for the InsightCore SDK's string helper, which can't be had.
 */
package com.alvonia.insight.utils;

public class StringUtils {

    /** The text without surrounding white space and control characters; "" for null. */
    public static String getCleanString(String text) {
        return text == null ? "" : text.replaceAll("\\p{Cntrl}", "").trim();
    }
}
