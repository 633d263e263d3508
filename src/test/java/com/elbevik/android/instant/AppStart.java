package com.elbevik.android.instant;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbevik.android.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: ElbevikApp and its launcher activity under Robolectric with the API stand-in
 * running. The first screen shown is saved as target/first-screen.png and its visible texts are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        ElbevikApp app = ElbevikApp.getInstance();
        // The launch intent names the launcher component, and launch reads its class name from
        // that component, so an intent without one would throw there.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);

        // An activity that hands over to another one at once, as the main screen does when signed
        // out, is followed to the screen that stays.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each pass replaces the activity with the one it handed to, so a chain of two quick
        // handovers ends on the third activity; the loop stops as soon as an activity stays or
        // starts nothing.
        while (activity.isFinishing() && next != null) {
            activity = launch(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Drains messages posted during the last setup so the drawn screen and the collected texts
        // include their results.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        // The size comes from the layout pass Robolectric ran during setup; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/first-screen.png");
        // The path is relative, so it resolves against the working directory; mkdirs creates the
        // target directory when it is missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        List<String> texts = new ArrayList<String>();
        visibleTexts(root, texts);
        System.out.println("First screen: " + activity.getClass().getSimpleName() + ", saved as " + file.getAbsolutePath());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertFalse(texts.isEmpty());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass makes a component that is not an activity fail here with a ClassCastException
        // rather than later inside Robolectric.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The texts of the views shown, or the hints of empty fields, in layout order
    private static void visibleTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // length() counts the field's own text, so a field holding text never reports its
            // hint; a field whose text and hint are both empty adds nothing.
            CharSequence text = (textView.length() > 0) ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
