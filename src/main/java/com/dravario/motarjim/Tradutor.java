/*
 * Application subclass that exposes itself through a static instance and stores the last chosen
 * input and output languages in default shared preferences, committing each change at once. When
 * nothing is saved, the defaults come from the device locale. It also builds mp3 file names from
 * text and a language code and holds a cookie string in memory only.
 */
package com.dravario.motarjim;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.Normalizer;
import java.util.Locale;

public class Tradutor extends Application {
    public static final int TAB_DEFAULT = 0;
    public static final int TAB_HISTORY = 1;

    public static Tradutor instance;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public static final String BROADCAST_APP_ID = "com.tradutor.APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        // instance is assigned here, so getInstance() returns null until the Application's
        // onCreate has run.
        instance = this;

    }

    public static Tradutor getInstance() {
        return instance;
    }

    public String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCurrentOutputLanguage() {
        // An English locale gets Spanish as the default target and any other locale gets English;
        // for example, locale "fr" gives input "fr" and output "en".
        return (getLocalLanguage().equals("en") ? "es" : "en");
    }

    public String getCurrentInputLanguage() {
        return getLocalLanguage();
    }

    public void setLastInputLanguage(String lang) {
        editor.putString("last_input_language", lang);
        editor.commit();
    }

    public String getLastInputLanguage() {
        // The locale-based default applies only when no language has been saved yet.
        return preferences.getString("last_input_language", getCurrentInputLanguage());
    }

    public void setLastOutputLanguage(String lang) {
        editor.putString("last_output_language", lang);
        editor.commit();
    }

    public String getLastOutputLanguage() {
        return preferences.getString("last_output_language", getCurrentOutputLanguage());
    }


    @SuppressLint("NewApi")
    public static String getFilename(String text, String languageCode) {
        try {
            text = Normalizer.normalize(text, Normalizer.Form.NFD);
            text = text.replaceAll("[^\\p{ASCII}]", "");
        } catch (Exception e) {
        }

        if (text.length() > 10) {
            text = text.substring(0, 10);
        }

        text = text.trim().toLowerCase().replace(" ", "_");

        text = languageCode.toUpperCase() + "_" + text.toLowerCase();

        return text + ".mp3";
    }

    private String cookies;

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }


}
