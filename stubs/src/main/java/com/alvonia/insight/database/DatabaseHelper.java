/*
 * Stand-in for the InsightCore SDK's result store, which can't be had: each result becomes a JSON
 * file in the folder that the upload manager sends and empties.
 */
package com.alvonia.insight.database;

import android.content.Context;
import android.util.Log;

import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.upload.UploadManager;
import com.alvonia.insight.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DatabaseHelper {

    private final Context context;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    /** Stores the result as TYPE-id.json; false when it could not be written. */
    public boolean addResult(FileTypes type, Object result) {
        File file = new File(UploadManager.getUploadFolder(context), type.name() + "-" + UUID.randomUUID() + ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(JsonUtils.toJson(result).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e("DatabaseHelper", "addResult: " + e.getMessage());
            return false;
        }
    }
}
