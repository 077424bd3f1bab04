package com.dravario.motarjim;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import site.TranslatorSite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run under Robolectric: a new user's data folder, the translator site
 * stand-in, the launcher's start of the app, and waiting for the app's background work.
 */
public class Device {
    private static TranslatorSite site;
    private static ActivityController<MainActivity> shown;

    /**
     * A new user: no database yet; the app talks to the translator site stand-in. The public
     * folders, Downloads among them, lie in the external storage, as on a device.
     */
    public static void reset() throws IOException {
        new File("data/data/com.dravario.motarjim/tradutor.sqlite").delete();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        if (site == null)
            site = new TranslatorSite();
        System.setProperty("translator.site", site.url());
    }

    /**
     * Starts the app as the launcher does: the launcher intent of the package, from its manifest.
     */
    @SuppressWarnings("unchecked")
    public static MainActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return shown.get();
    }

    /**
     * The user leaves the app: the last launched screen is destroyed.
     */
    public static void leave() {
        shown.pause().stop().destroy();
    }

    public static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the app's background tasks are done and their results are in.
     */
    public static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(30, TimeUnit.SECONDS));
        idle();
    }

    /**
     * Runs the main thread until the condition holds, while the app's background tasks work.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
