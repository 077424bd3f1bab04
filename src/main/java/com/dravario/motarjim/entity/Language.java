/*
 * Describes a selectable language: its code, display name, speech locale and whether it can be
 * spoken. getCollection builds every language from four parallel resource arrays. getDefaultLocale
 * maps a code to its locale using that list. getIcon loads a flag image from assets and falls back
 * to a generic image.
 */
package com.dravario.motarjim.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dravario.motarjim.R;

import java.io.InputStream;
import java.util.ArrayList;

public class Language {

    private boolean pronounceable;
    private String code;
    private String name;
    private String locale;

    public boolean isPronounceable() {
        return pronounceable;
    }

    public void setPronounceable(boolean pronounceable) {
        this.pronounceable = pronounceable;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The code must be set before this call. Only the part before the first '-' picks the file:
     * "zh-CHS" loads "flag/zh.png". If that file is missing or unreadable, "flag/none.png" is used
     * instead. If both fail, the result is null.
     */
    public Bitmap getIcon(Context c) {
        Bitmap bitmap;
        String mCode = getCode().split("-")[0];

        try {
            InputStream ims = c.getAssets().open("flag/" + mCode + ".png");
            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            Log.d("IMAGE:", "FLAG");
        } catch (Exception e) {
            try {
                InputStream ims = c.getAssets().open("flag/none.png");
                bitmap = BitmapFactory.decodeStream(ims);
                ims.close();
                Log.d("IMAGE:", "NONE");
            } catch (Exception e2) {
                bitmap = null;
                Log.d("SEM ICONE:", "SIM");
            }
        }

        return bitmap;
    }

    /**
     * Index i ties the four arrays together, so each array needs at least as many entries as
     * names. Only the exact string "1" marks a language as pronounceable. The resources are read
     * again on every call.
     */
    public static ArrayList<Language> getCollection(Context c){
        String[] names = c.getResources().getStringArray(R.array.language_name);
        String[] codes = c.getResources().getStringArray(R.array.language_value);
        String[] locales = c.getResources().getStringArray(R.array.language_locale);
        String[] speechStatus = c.getResources().getStringArray(R.array.language_speech_status);

        ArrayList<Language> col = new ArrayList<>();


        for(int i = 0; i < names.length; i++){
            Language l = new Language();
            l.setCode(codes[i]);
            l.setName(names[i]);
            l.setLocale(locales[i]);
            boolean speech = speechStatus[i].equals("1");
            l.setPronounceable(speech);

            col.add(l);
        }

        return col;
    }

    /**
     * The match ignores case. If "EN" matches an entry with code "en", that entry's locale is
     * returned. A code with no entry, such as "xx", comes back unchanged.
     */
    public static String getDefaultLocale(String code, Context c){
        ArrayList<Language> l = Language.getCollection(c);

        for(int i = 0; i < l.size(); i ++){
            Language tmp = l.get(i);
            if(tmp.getCode().equalsIgnoreCase(code)){
                code = tmp.getLocale();
                break;
            }
        }

        return code;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
