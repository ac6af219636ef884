/*
 * Stand-in for the InsightCore SDK's upload manager, which can't be had. It sends the result files
 * that the SDK stored (DatabaseHelper) to the upload address of insightconfig, one POST each, and
 * drops each file that was accepted.
 */
package com.alvonia.insight.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alvonia.insight.InsightConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class UploadManager {

    private final Context context;
    private final InsightConfig config;

    public UploadManager(Context context, InsightConfig config) {
        this.context = context;
        this.config = config;
    }

    /** The folder of the stored result files that wait for their upload. */
    public static File getUploadFolder(Context context) {
        File folder = new File(context.getFilesDir(), "insight/upload");
        folder.mkdirs();
        return folder;
    }

    /** Sends the stored files off the calling thread; with wifiOnly, only while on Wi-Fi. */
    public void uploadFiles(final boolean wifiOnly) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiOnly && !onWifi()) {
                    return;
                }
                File[] files = getUploadFolder(context).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (send(file)) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    private boolean onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private boolean send(File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.UPLOAD_URL()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-File-Name", file.getName());
            OutputStream out = connection.getOutputStream();
            out.write(Files.readAllBytes(file.toPath()));
            out.close();
            boolean accepted = connection.getResponseCode() / 100 == 2;
            connection.disconnect();
            return accepted;
        } catch (Exception e) {
            Log.e("UploadManager", file.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
