package com.alvetix.dukiplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (run with -Dtest=AppLauncher; left out of the
 * normal test run): starts the stand-in server, puts sample videos into the emulated storage,
 * grants the permissions as a user would, launches HomeActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Server, videos and permissions are all in place before HomeActivity starts, since it
        // reads them on launch.
        TestHost.startServer();
        TestHost.putSampleVideos();
        TestHost.grantStorage();
        HomeActivity activity = TestHost.launchHome();
        // 40 rounds of 100 ms give work on other threads about 4 s to post its results before the
        // screen is read.
        for (int i = 0; i < 40; i++) {
            TestHost.idleUntil(() -> true);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== HomeActivity shows:");
        print(root, "");
        // Each side is at least 1 px, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to target/home.png");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with text print at any depth, groups only up to depth 19: the indent grows by 2
        // per level, so depth 19 has an indent of 38 < 40.
        if (!text.isEmpty() || view instanceof ViewGroup && indent.length() < 40) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
