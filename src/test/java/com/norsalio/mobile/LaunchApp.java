package com.norsalio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric the way a launcher does: the manifest's MAIN/LAUNCHER activity, with the
 * stand-in merchant server running. It follows each activity the app starts, then prints the visible texts of the
 * screen it ends on and writes a PNG of it. Not matched by surefire's test patterns; run it with
 *   mvn -q test -Dtest=LaunchApp                        (screenshot: target/launch.png)
 *   mvn -q test -Dtest=LaunchApp -Dlaunch.url='norsaliopay://pay?amount=5.00'   (the launch URL instead)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        String name = found.get(0).activityInfo.name;
        String url = System.getProperty("launch.url");
        if (url != null && !url.isEmpty()) {
            main = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        activity = follow(activity);

        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        collectText(root, screen);
        System.out.println("=== " + activity.getClass().getName() + " ===");
        System.out.print(screen);
        File shot = capture(root, new File(System.getProperty("screenshot.path", "target/launch.png")));
        System.out.println("=== screenshot: " + shot.getAbsolutePath() + " ===");
    }

    /** Appends the visible texts (and content descriptions) below a view. */
    public static void collectText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                out.append(v.getClass().getSimpleName()).append(": ").append(t).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append(v.getClass().getSimpleName()).append(" (").append(hint).append(")\n");
            }
        } else if (v.getContentDescription() != null) {
            out.append(v.getClass().getSimpleName()).append(" [").append(v.getContentDescription()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectText(g.getChildAt(i), out);
            }
        }
    }

    /**
     * A direct draw uses the window's last frame time, which an ended animation's fill-before state answers with its
     * first frame: drop the ended ones so the shot shows their end state, as the screen does.
     */
    private static void clearEndedAnimations(View v) {
        if (v.getAnimation() != null && v.getAnimation().hasEnded()) {
            v.clearAnimation();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                clearEndedAnimations(g.getChildAt(i));
            }
        }
    }

    /** Draws a view into a PNG file. */
    public static File capture(View root, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        clearEndedAnimations(root);
        root.draw(new Canvas(bitmap));
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
