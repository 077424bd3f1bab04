/*
 * Translates multi-line text through the translator site's TranslateArray web endpoint. Each input
 * line becomes one item in a JSON array. The array is POSTed along with session cookies, which
 * getCookies caches in the Tradutor singleton and fetches from the site's page when absent. The
 * reply may be gzip or deflate compressed; it is unpacked and parsed as {"items":[{"text":...}]}.
 * The item texts are joined with CRLF in the same order as the input lines. Empty lines travel as
 * the placeholder "-777-" and come back as empty strings. Callers set the text, both languages and
 * the callback before execute. A null or blank result reaches onFail; any other result reaches
 * onResult.
 */
package com.dravario.motarjim.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dravario.motarjim.Tradutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateBing extends AsyncTask<String, Void, String> {

    final static String API_URL = "http://api.microsofttranslator.com/V2/Http.svc/TranslateArray";
    private String text;
    private Context context;
    private String languageInput;
    private String languageOutput;
    private OnTranslationListener callback;

    public TranslateBing(Context c) {
        setContext(c);
    }

    // The translator site's address: the system property translator.site points it elsewhere.
    public static String getSite() {
        return System.getProperty("translator.site", "https://www.bing.com");
    }

    /**
     * Reuses the cached cookie string unless it is null or blank. A fresh fetch is stored even
     * when it returns null, so the next call tries the network again.
     */
    public static String getCookies() {
        String cookies = Tradutor.getInstance().getCookies();
        if (cookies == null || cookies.trim().equalsIgnoreCase("")) {
            cookies = getNativeCookies();
            Tradutor.getInstance().setCookies(cookies);
        }
        return cookies;
    }

    // Collects the session cookies the translator page sets; null if any is missing
    public static String getNativeCookies(){
        URLConnection urlConnection;
        URL url;
        String MUID;
        String MUIDB;
        String mts;

        try {
            // No request is sent here. getHeaderFields below performs it.
            url = new URL(getSite() + "/translator/");
            urlConnection = url.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // When the request fails, getHeaderFields yields no Set-Cookie entry, so null is returned.
        List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
        if (cookies == null)
            return null;
        // The patterns run over the list's toString form, such as "[mtstkn=abc; path=/, MUID=x;
        // ...]". group() keeps the name and the trailing semicolon, giving "mtstkn=abc;".
        Pattern mtsPattern = Pattern.compile("mtstkn=(.*?);");
        Matcher mtsMatch = mtsPattern.matcher(cookies.toString());

        if (mtsMatch.find()) {
            mts = mtsMatch.group();
        } else {
            return null;
        }

        // "MUID=" cannot match inside "MUIDB=", because the B sits between MUID and '='.
        Pattern muidPattern = Pattern.compile("MUID=(.*?);");
        Matcher muidMatch = muidPattern.matcher(cookies.toString());
        if (muidMatch.find()) {
            MUID = muidMatch.group();
        } else {
            return null;
        }

        muidPattern = Pattern.compile("MUIDB=(.*?);");
        muidMatch = muidPattern.matcher(cookies.toString());
        if (muidMatch.find()) {
            MUIDB = muidMatch.group();
        } else {
            return null;
        }

        // Each part already ends in ';', so the result reads like "mtstkn=abc; MUID=x; MUIDB=y;".
        return mts + " " + MUID + " " + MUIDB;
    }

    /**
     * Splits on "\n" and URL-encodes each line. The lines are joined inside brackets with quote,
     * "%2C", quote between them. Example: "a b\nc" becomes ["a+b"%2C"c"].
     */
    public static String parseTextJSON(String text){
        String sentences[] = text.split("\n");
        for(int i = 0; i < sentences.length; i++){
            sentences[i] = URLEncoder.encode(sentences[i]);
        }
        return "[\"" + TextUtils.join("\"%2C\"",  sentences) + "\"]";
    }

    /**
     * Returns the raw response body with line breaks removed. Any exception while building,
     * sending or reading the request gives null.
     */
    public String translateOnRestAPI(){

        StringBuffer postData = new StringBuffer();

        String cookies = getCookies();

        try{

            URL url;
            HttpURLConnection urlConnection;
            OutputStreamWriter wr;
            BufferedReader br;
            // The language codes are placed in the query string as they are, without encoding.
            url = new URL(getSite() + "/translator/api/Translate/TranslateArray" + "?from=" + getLanguageInput() + "&to=" + getLanguageOutput());
            String text = getText();

            // String.split drops trailing empty strings, so blank lines at the end of the text
            // produce no items.
            String sentences[] = text.split("\n");
            String jsonLines[] = new String[sentences.length];

            for(int i = 0; i < sentences.length; i ++){

                // The ids fall in 1000 to 200000999 and are not checked for uniqueness. The reply
                // is matched back to lines by position, not by id.
                int requestId = (int)(Math.random()*200000000) + 1000;
                String id = requestId + "";

                // trim also strips a '\r' left over from CRLF input. As a result, a line holding
                // only spaces counts as empty.
                String sentence = sentences[i].trim();

                // Empty lines are sent as a placeholder and restored after translation
                if(sentence == null || sentence.length() == 0)
                    jsonLines[i] = "{\"id\":" + id + ", \"text\":\"-777-\"}";
                else
                    jsonLines[i] = "{\"id\":" + id + ", \"text\":\"" + sentence.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }

            // Example body: [{"id":1234, "text":"Hi"}, {"id":5678, "text":"-777-"}].
            String jsonPost = "[" + StringUtils.join(jsonLines, ", ") + "]";
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // These bytes only size the Content-Length header. The writer below encodes the same
            // string as UTF-8, so the length matches what is sent.
            byte[] postBytes = jsonPost.getBytes("UTF-8");

			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Accept","application/json, text/javascript, */*; q=0.01");
			  // This header is set by hand, so the connection does not decompress the reply
			  // itself. The Content-Encoding check below unpacks it.
			  urlConnection.setRequestProperty("Accept-Encoding","gzip, deflate");
			  urlConnection.setRequestProperty("Accept-Language","pt-BR,pt;q=0.8,en-US;q=0.6,en;q=0.4");
			  urlConnection.setRequestProperty("Cache-Control","no-cache");
			  urlConnection.setRequestProperty("Connection","keep-alive");
			  urlConnection.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
			  urlConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
			  urlConnection.setRequestProperty("Cookie", cookies);
			  urlConnection.setRequestProperty("Origin","https://www.bing.com");
			  urlConnection.setRequestProperty("Pragma","no-cache");
			  urlConnection.setRequestProperty("Referer","https://www.bing.com/translator/?cc=br");
			  urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36");
			  urlConnection.setRequestProperty("X-Requested-With","XMLHttpRequest");

            wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");

            // Send the HTTP POST message.
            wr.write(jsonPost);
            wr.close();

            // Loop through result lines from the server, unpacking the encoding asked for above.
            InputStream in = urlConnection.getInputStream();
            if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
                in = new GZIPInputStream(in);
            else if ("deflate".equalsIgnoreCase(urlConnection.getContentEncoding()))
                in = new InflaterInputStream(in);
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine strips the line breaks. That is harmless here because the body is parsed as
            // JSON.
            while ((line = br.readLine()) != null) {
                Log.e("Line", line);
                postData.append(line);
            }
            br.close();
            urlConnection.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return postData.toString();
    }

    /**
     * params are ignored; the input comes from the setters. Missing fields, or a reply that is not
     * JSON, give null.
     */
    @Override
    protected String doInBackground(String... params) {
        String r = null;
        String payload = translateOnRestAPI();
        if (payload == null)
            return r;
        Log.e("Payload", payload);

        JSONObject root;

        try {
            root = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
            return r;
        }

        JSONArray responseArray;
        try {
            responseArray = root.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
            return r;
        }

        // Items that fail to parse are skipped and left null. StringUtils.join writes a null
        // element as an empty string, so such an item becomes an empty line.
        String []lines = new String[responseArray.length()];
        for (int i = 0; i < responseArray.length(); i ++) {
            JSONObject el = null;
            try {
                el = responseArray.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            try {
                String l = el.getString("text");
                // Any casing of the placeholder is turned back into an empty line.
                if(l.equalsIgnoreCase("-777-"))
                    lines[i] = "";
                else
                    lines[i] = l;
            } catch (JSONException e) {
                continue;
            }
        }

        // Example: items "Hola", "-777-", "Mundo" give "Hola\r\n\r\nMundo".
        r = StringUtils.join(lines, "\r\n");

        return r;
    }

    @Override
    protected void onPostExecute(String result) {
        // A blank result also counts as failure. Example: input text "  " is sent only as the
        // placeholder, comes back as "", and reaches onFail.
        if(result == null || result.trim().equals("")) {
            getCallback().onFail();
        }else
            getCallback().onResult(result);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguageInput() {
        return languageInput;
    }

    public void setLanguageInput(String languageInput) {
        this.languageInput = languageInput;
    }

    public String getLanguageOutput() {
        return languageOutput;
    }

    public void setLanguageOutput(String languageOutput) {
        this.languageOutput = languageOutput;
    }

    public OnTranslationListener getCallback() {
        return callback;
    }

    public void setCallback(OnTranslationListener callback) {
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
