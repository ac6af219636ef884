/*
 * Checks whether the user has granted this app usage-access permission, and supplies the settings
 * screen where it can be granted, so callers can check first and redirect when the check fails.
 */
package com.alvonia.insight.pokefit.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;

public class UsageStatsUtils {
    public static boolean usageStatsEnabled(Context context) {
        // The usage-access setting does not exist before Lollipop, so access is reported as
        // granted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, and
        // default, ignored or errored modes all return false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @Nullable
    public static Intent getUsageAccessSettingsActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        }

        return null;
    }
}
