/*
 * Stand-in for the InsightCore SDK's app usage listener, which can't be had.
 */
package com.alvonia.insight.manager.listener;

import com.alvonia.insight.results.AppUsageSessionResult;

public abstract class AppUsageManagerListener {

    /** An app came to the foreground; the end fields are not set yet. */
    public abstract void onAppUsageStart(AppUsageSessionResult result);

    /** The app's foreground session ended. */
    public abstract void onAppUsageResult(AppUsageSessionResult result);
}
