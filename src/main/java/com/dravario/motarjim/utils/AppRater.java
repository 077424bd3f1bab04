/*
 * Stores a launch counter and an opt-out flag in a private preferences file. From the fifth
 * counted launch on, every launch shows a rate dialog. Rate and No, thanks both set the flag,
 * which stops the counting and the prompts. Later sets nothing, so the dialog comes back on the
 * next launch.
 */
package com.dravario.motarjim.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once there have been enough of them, asks the user to rate the
 * app until the user rates it or declines.
 */
public class AppRater {
    public static final int LAUNCHES_UNTIL_PROMPT = 5;

    private static final String PREFERENCES = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";

    /**
     * Counts this launch; returns whether the rate prompt was shown.
     */
    public static boolean app_launched(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Once the user has opted out, the counter is no longer increased.
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false))
            return false;

        long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        // commit writes synchronously, so the new count is stored before the dialog can appear.
        preferences.edit().putLong(LAUNCH_COUNT, launches).commit();
        // With LAUNCHES_UNTIL_PROMPT at 5, launches 1 to 4 return false; launch 5 and each later
        // launch show the prompt.
        if (launches < LAUNCHES_UNTIL_PROMPT)
            return false;

        showRateDialog(context, preferences);
        return true;
    }

    private static void showRateDialog(final Context context, final SharedPreferences preferences) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store page opens, so the prompt stops even if
                        // the user never comes back to rate.
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
