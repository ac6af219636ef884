/*
 * Builds a shareable image of a finished session and hands it to the system share sheet.
 * shareSession starts a ShareSessionTask on the thread pool. onPreExecute shows a blocking
 * progress dialog. doInBackground draws the overlay artwork, puts the map snapshot on its right
 * half and prints calories, duration and steps. It then writes the image as a PNG in the cache
 * folder and opens an ACTION_SEND chooser through a FileProvider URI, and onPostExecute closes the
 * dialog. The task recycles the map bitmap passed in, so callers must not draw it afterwards.
 */
package com.alvonia.insight.pokefit.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.gui.TYPEFACE;
import com.alvonia.insight.pokefit.utils.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Random;

public class SocialMediaSharing
{
    private SocialMediaSharing()
    {

    }

    /**
     * The map bitmap must be fully rendered before this call, since the task reads it on a
     * background thread and recycles it once the PNG is written.
     */
    public static void shareSession(Bitmap bitmapGoogleMap, Context context, PokeSession pokeSession)
    {
        // ShareSessionTask is a non-static inner class, so an outer instance is needed to
        // construct it; the private constructor is only used here.
        SocialMediaSharing socialMediaSharing = new SocialMediaSharing();
        // THREAD_POOL_EXECUTOR lets this export run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        socialMediaSharing.new ShareSessionTask(bitmapGoogleMap, context, pokeSession).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ShareSessionTask extends AsyncTask<Void, Void, Void>
    {
        private Context mContext;
        private Bitmap mBitmapGoogleMap;
        private PokeSession mPokeSession;
        private ProgressDialog mProgressDialog;
        /**
         * Subfolder of the app cache dir; the FileProvider configuration must expose this same
         * folder, or getUriForFile below rejects the file.
         */
        private static final String SHARE_CACHE_PATH = "images";

        public ShareSessionTask(Bitmap bitmapGoogleMap, Context context, PokeSession pokeSession)
        {
            mBitmapGoogleMap = bitmapGoogleMap;
            mContext = context;
            mPokeSession = pokeSession;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Because the dialog cannot be dismissed, the user stays on it until onPostExecute
            // cancels it, even if the export failed.
            mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.sharing_share_exporting), null);
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding without density scaling keeps the overlay at its raw pixel size on every
            // device, so the fixed text coordinates below always land on the same spots.
            options.inScaled = false;

            Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), R.raw.share_screen_new_design, options);

            // The output takes the overlay's size; every later rectangle and text position is in
            // these pixels.
            Bitmap bitmapOutput = Bitmap.createBitmap(overlay.getWidth(),
                    overlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapOutput);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(TYPEFACE.OpenSans_Regular(mContext));
            textPaint.setTextSize(40);
            // With centered alignment, each x passed to drawText is the horizontal center of that
            // value, so numbers of any length stay centered over their slot.
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.WHITE);


            // The overlay is drawn first, so the map and text land on top of it; source and
            // destination are the same size, so it is copied 1:1.
            canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                    new Rect(0, 0, bitmapOutput.getWidth(), bitmapOutput.getHeight()), paint);

            Rect src = new Rect(0,0, mBitmapGoogleMap.getWidth(), mBitmapGoogleMap.getHeight());

            // Map fills the right half of the output, keeping its aspect ratio, vertically centered
            int height = (int)(((double)mBitmapGoogleMap.getHeight() / (double)mBitmapGoogleMap.getWidth()) * (bitmapOutput.getWidth()/2));
            // Example: an overlay of 1000×800 and a map of 600×400 give height 333, offset
            // (800−333)/2 = 233 and dest (500,233)-(1000,566). Math.max keeps a map taller than
            // the output pinned to the top edge instead of a negative offset.
            int yCenteredOffset = (Math.max(0, bitmapOutput.getHeight() - height) / 2);
            Rect dest = new Rect(bitmapOutput.getWidth()/2 , yCenteredOffset, bitmapOutput.getWidth(), height + yCenteredOffset);
            canvas.drawBitmap(mBitmapGoogleMap, src, dest, paint);
            // The y value is the text baseline, so all three values share one baseline at fixed
            // positions on the overlay.
            canvas.drawText(mPokeSession.caloriesBurned + "", 167 , 480, textPaint);
            canvas.drawText(TimeUtils.formatDuration(mPokeSession.duration), 416, 480, textPaint);
            canvas.drawText(mPokeSession.steps + "",  660, 480, textPaint);

            try {
                File shareCacheFolder = new File(mContext.getCacheDir(), SHARE_CACHE_PATH);
                // Creates the folder on the first export; when it already exists this changes
                // nothing.
                shareCacheFolder.mkdirs();

                String[] mapImages = shareCacheFolder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".png");
                    }
                });

                // Deleting earlier exports leaves the new image as the only PNG in the folder, so
                // repeated shares do not pile up in the cache.
                for (String mapImage : mapImages) {
                    new File(shareCacheFolder + "/" + mapImage).delete();
                }

                Random rand = new Random();

                // A random long gives each export a fresh file name and therefore a fresh content
                // URI.
                String fileName = "pokefit-session-" + rand.nextLong() + ".png";

                FileOutputStream out = new FileOutputStream(shareCacheFolder + "/" + fileName);
                // PNG is lossless, so the quality argument has no effect here.
                bitmapOutput.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                // Recycling happens only after compress has read the pixels; from here on none of
                // the three bitmaps may be drawn again.
                bitmapOutput.recycle();
                overlay.recycle();
                mBitmapGoogleMap.recycle();

                File sharePath = new File(mContext.getCacheDir(), SHARE_CACHE_PATH);
                File imageFile = new File(sharePath, fileName);

                // The authority string must match the provider declared for the app, and the file
                // must sit inside a path that provider exposes.
                Uri uri = FileProvider.getUriForFile(mContext, "com.alvonia.insight.pokefit.fileprovider", imageFile);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The resolver derives the MIME type from the FileProvider URI, here from the .png
                // extension.
                intent.setDataAndType(uri, mContext.getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, mContext.getText(R.string.sharing_share_template));

                // If any step in this block throws an IOException, only the stack trace is printed
                // and no chooser appears; onPostExecute still closes the dialog.
                mContext.startActivity(Intent.createChooser(intent, "Choose an app"));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
