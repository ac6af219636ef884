/*
 * Stand-in for the InsightCore SDK's id generator, which can't be had.
 */
package com.alvonia.insight.utils;

import com.alvonia.insight.data.TimeInfo;

import java.util.UUID;

public class IdGenerator {

    /** A unique id for a result taken at the time by the installation guid. */
    public static String generate(TimeInfo time, String guid) {
        return UUID.nameUUIDFromBytes((guid + "/" + time.TimestampMillis + "/" + UUID.randomUUID()).getBytes()).toString();
    }
}
