/*
 * Starts the app in a Robolectric sandbox with native graphics, so views are really laid out and
 * drawn. The activity's view tree is then dumped as text and rendered into PNG files. start grants
 * the permissions, brings up MainActivity and takes the first screen. It takes a second screen
 * only if a dialog is showing after the boxes are ticked and OK is pressed. show draws the
 * activity and every showing dialog onto one bitmap, and print walks the views for their text.
 */
package com.alvonia.insight.pokefit;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvonia.insight.pokefit.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (PokeFitApp from the manifest, then MainActivity), prints what
 * the screen shows and saves it as target/app-start-1.png; then ticks both boxes of the terms
 * dialog, presses OK and does the same as target/app-start-2.png. The user grants the runtime
 * permissions. Not part of the test suite: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Granted before setupActivity, so the activity sees them from its first lifecycle
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        show(activity, 1);

        // getLatestDialog can be null; the second screen is taken only when a dialog is actually
        // up.
        Dialog terms = ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            ((CheckBox) terms.findViewById(R.id.checkBoxPrivacy)).setChecked(true);
            ((CheckBox) terms.findViewById(R.id.checkBoxTerms)).setChecked(true);
            terms.findViewById(R.id.buttonOk).performClick();
            await(() -> true);
            show(activity, 2);
        }
    }

    private static void show(MainActivity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; createBitmap throws if either size is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== Screen " + n);
        print(root);
        root.draw(canvas);
        // Dialogs have their own windows outside the activity's decor view, so each showing one is
        // printed and drawn separately onto the same canvas.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("-- dialog");
                print(window);
                canvas.save();
                // Centers the dialog: a 1080-wide root and a 900-wide dialog give an x offset of
                // 90; save and restore keep this offset from carrying over to the next dialog.
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        String file = "target/app-start-" + n + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }

    /**
     * Depth-first walk; an invisible view skips its whole subtree, and check boxes are shown as
     * [x] or [ ] before their text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof CheckBox ? "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " : "")
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
