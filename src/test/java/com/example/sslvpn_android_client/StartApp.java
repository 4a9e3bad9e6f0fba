/*
 * Starts the app in Robolectric and renders its first screen to a PNG file. The launcher activity
 * is found through the package manager and built through setup. The main looper is then idled so
 * posted work runs before the decor view is drawn into a bitmap.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host, not a test: Robolectric starts the manifest's launcher activity in the app's
 * Application and saves what it shows to target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the window has a laid-out decor view
        // with a size to draw.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted during setup, so the drawing reflects it.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() put real pixels into this ARGB bitmap; PNG compression
        // ignores the quality value 100.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + " in " + app.getClass().getName()
                + "; screen saved to target/screen.png");
    }
}
