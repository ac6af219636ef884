/*
 * Stand-in for the InsightCore SDK's time server, which can't be had: the device clock.
 */
package com.alvonia.insight.timeserver;

import com.alvonia.insight.data.TimeInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeServer {

    public static TimeInfo getTimeInfo() {
        TimeInfo info = new TimeInfo();
        Calendar calendar = Calendar.getInstance();
        info.TimestampMillis = calendar.getTimeInMillis();
        info.TimestampTableau = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(calendar.getTime());
        info.year = calendar.get(Calendar.YEAR);
        info.month = calendar.get(Calendar.MONTH) + 1;
        info.day = calendar.get(Calendar.DAY_OF_MONTH);
        return info;
    }
}
