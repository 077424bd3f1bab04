package com.dravario.motarjim.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dravario.motarjim.Tradutor;
import com.dravario.motarjim.entity.Language;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Background task that fetches spoken audio for a text from the translator site. It builds a GET
 * URL from the language's locale and the URL-encoded text, and sends the cookies from
 * TranslateBing.getCookies. The response is streamed into a file in the public Downloads
 * directory, named by Tradutor.getFilename. On the UI thread, the file or a failure goes to the
 * listener. Language, text and listener must be set before execute, because onPostExecute calls
 * the listener without a null check.
 */
public class SoundDownloaderBing extends AsyncTask<Void, Void, File> {

    private static String API_URL = "/translator/api/language/Speak";

    private Context context;
    private String language;
    private String text;
    private OnSoundDownloadListener listener;

    public SoundDownloaderBing(Context c){
        context = c;
    }

    public Context getContext() {
        return context;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OnSoundDownloadListener getListener() {
        return listener;
    }

    public void setListener(OnSoundDownloadListener listener) {
        this.listener = listener;
    }

    private static final int EXTERNAL_BUFFER_SIZE = 128000;

    @Override
    protected File doInBackground(Void... params) {

        // With locale L and text "hi there", the URL becomes site + path +
        // "?locale=L&gender=male&media=audio/mp3&text=hi+there".
        StringBuilder sb = new StringBuilder(TranslateBing.getSite() + API_URL);
        String locale = Language.getDefaultLocale(getLanguage(), getContext());
        sb.append("?locale=" + locale);
        sb.append("&gender=male");
        sb.append("&media=audio/mp3");
        // The first use may fetch cookies over the network. That is done here, off the main
        // thread.
        String cookies = TranslateBing.getCookies();

        try {
            // UTF-8 encoding turns spaces into '+'. The fallback uses the single-argument encode,
            // which relies on the platform default charset.
            sb.append("&text=" + URLEncoder.encode(getText(), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            sb.append("&text=" + URLEncoder.encode(getText()));
        }

        File outputFile;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();

        // The file is created up front. A failure is only logged, and FileOutputStream below then
        // tries to create it again.
        outputFile = new File(dir, Tradutor.getFilename(getText(), getLanguage()));
        try {
            outputFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        URL url;
        HttpURLConnection urlConnection;
        BufferedInputStream in;
        OutputStream output;

        try {
            url = new URL(sb.toString());
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Referer", sb.toString());
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36");
            urlConnection.setRequestProperty("Cookie", cookies);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);
            output = new FileOutputStream(outputFile);

            urlConnection.connect();
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedOutputStream buffStr = new BufferedOutputStream(output);
            byte[] buff = new byte[256];
            int r;
            // read returns -1 at end of stream, so a zero-length read does not stop the loop. The
            // raw bytes go straight into the file.
            while ((r = in.read(buff)) >= 0) {
                Log.e("BUFF", r + "" + urlConnection.getResponseCode());
                output.write(buff, 0, r);
            }
            output.flush();
            output.close();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Log.e("FILE", outputFile.getAbsolutePath());

        return outputFile;
    }

    @Override
    protected void onPostExecute(File result) {
        // Runs on the UI thread. null means failure; anything else is the saved audio file.
        if(result == null)
            getListener().onFail();
        else
        getListener().onComplete(result);
    }
}
