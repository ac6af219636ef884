/*
 * Checks and requests the permission to draw over other apps, and both methods branch on the
 * platform level first.
 */
package com.alvonia.insight.pokefit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class OverlayUtils {
    public static boolean isSystemAlertPermissionGranted(Context context) {
        // Before Marshmallow the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // From Marshmallow on, the user grants this in system settings, so the answer can change
        // while the app runs.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen that lets this package draw over other apps. It starts a new task,
     * since the overlay service calls it too. Returns false where no screen takes the request.
     */
    public static boolean requestSystemAlertPermission(Context context) {
        // Below Marshmallow there is no such settings screen and the permission already holds, so
        // nothing is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without this check, startActivity would throw ActivityNotFoundException on devices that
        // lack the screen.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }

        context.startActivity(intent);
        return true;
    }
}
