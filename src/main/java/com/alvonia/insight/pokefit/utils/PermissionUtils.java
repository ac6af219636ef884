/*
 * Manages the app's runtime permissions for phone state and coarse and fine location.
 * checkAndRequestPermissions does nothing when all of them are granted. Otherwise it either shows
 * an explanation dialog or asks the system directly. The dialog's positive button either starts
 * the system request or opens the app's settings page, and its exit button finishes the activity.
 * System request results come back to the activity's onRequestPermissionsResult tagged with
 * REQUEST_CODE.
 */
package com.alvonia.insight.pokefit.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;

import com.alvonia.insight.pokefit.R;

public class PermissionUtils {
    /**
     * Callers compare this against the request code in onRequestPermissionsResult to recognise the
     * answer to these requests.
     */
    public static final int REQUEST_CODE = 2448;

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean allPermissionsGranted(AppCompatActivity activity) {
        // Before Android M, permissions are granted at install time, so nothing needs checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Any single denied permission makes the whole set count as not granted.
        for (String s : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, s) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    public static void checkAndRequestPermissions(AppCompatActivity activity, boolean requiredByApp) {
        if (!allPermissionsGranted(activity)) {

            // When requiredByApp is true the explanation is always shown first; otherwise it is
            // shown only if the system reports a rationale is due for at least one permission.
            boolean showRequestPermissionRationale = requiredByApp;

            for (String s : PERMISSIONS) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                    showRequestPermissionRationale = true;
                    break;
                }
            }

            if (showRequestPermissionRationale) {
                permissionExplanationDialog(activity, false);
            } else {
                requestPermission(activity, PERMISSIONS, REQUEST_CODE);
            }
        }
    }

    /**
     * With toSettings true, the positive button sends the user to the app's settings page and
     * closes the activity; with false it starts the normal system request.
     */
    public static void permissionExplanationDialog(final AppCompatActivity activity, boolean toSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A non-cancelable dialog forces a choice between the two buttons, so back or an outside
        // tap cannot skip it.
        builder.setCancelable(false);
        builder.setTitle(R.string.runtime_permission_title);

        String runtimePermissionExplanation = activity.getString(R.string.runtime_permission_explanation);

        // The explanation string may contain HTML markup, which is rendered as styled text.
        Spanned spanned = Html.fromHtml(runtimePermissionExplanation);

        builder.setMessage(spanned);

        if(toSettings) {
            builder.setPositiveButton(R.string.runtime_permission_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openAndroidAppSettings(activity);
                    // The activity is finished so that it will re-check permissions when reopened
                    // after the settings change.
                    activity.finish();
                }
            });
        } else {
            builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestPermission(activity, PERMISSIONS, REQUEST_CODE);
                }
            });
        }

        // Exit finishes the activity whether or not any permission was granted.
        builder.setNegativeButton(R.string.generic_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The whole PERMISSIONS array is requested, including entries already granted.
     */
    private static void requestPermission(AppCompatActivity activity, String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static void openAndroidAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI targets this app's own details page in system settings.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
