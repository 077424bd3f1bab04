/*
 * Robolectric tests of the Translate page's listen buttons, share menu and voice input. Each test
 * starts a fresh user and most first translate Good morning, which the site answers with Buenos
 * días in es. download registers the expected MP3 path with ShadowMediaPlayer before playback, and
 * assertPlays follows one playback from the progress bar to the deleted file. Sharing is checked
 * through the chooser intent that the activity starts.
 */
package com.dravario.motarjim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Listening, sharing and voice input on the Translate page.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenShareVoiceTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        activity = Device.launch();
    }

    /**
     * The device plays the MP3 that the app downloads for the text: Robolectric's player is given
     * its media info, one second long.
     */
    static File download(String text, String language) {
        // The file name comes from Tradutor.getFilename, so this path must match where the app
        // saves the MP3. It is registered before the click because the shadow player needs media
        // info for a data source before it can play it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Tradutor.getFilename(text, language));
        // The media info gives a 1000 ms duration and a 0 ms preparation delay; assertPlays later
        // advances the looper by exactly that one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    static void assertMp3(byte[] bytes) {
        // The data must be over 1000 bytes and begin with an MPEG audio frame sync: 0xFF followed
        // by a byte whose top three bits are set.
        assertTrue(bytes.length > 1000 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0);
    }

    /**
     * The listen action shows the progress bar in place of the button, plays the downloaded MP3,
     * then releases the player, brings the button back and deletes the file.
     */
    static void assertPlays(View screen, int button, int progress, Runnable listen, File file) throws Exception {
        // The lambda can capture only effectively final locals, so a one-element array is used;
        // the create listener stores in it the shadow of the player the app makes.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        listen.run();
        // Checked right after the click, before any background result has reached the main looper.
        assertEquals(View.VISIBLE, screen.findViewById(progress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(button).getVisibility());
        // Polls until the background download has finished and the player has started; only then
        // does the file exist to be read.
        Device.await(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertMp3(Files.readAllBytes(file.toPath()));
        // Advancing the clock by the one-second media length lets playback complete. After that
        // the player must be released, the button back and the file deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertEquals(View.GONE, screen.findViewById(progress).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        assertFalse(file.exists());
    }

    private void translate(String text) throws InterruptedException {
        TranslateTest.translate(activity, text);
    }

    @Test
    public void listensToTheInputAndToTheOutputAfterTheStoragePermission() throws Exception {
        translate("Good morning");
        View screen = activity.getWindow().getDecorView();
        assertPlays(screen, R.id.btInputListen, R.id.inputSpeaking,
                () -> activity.findViewById(R.id.btInputListen).performClick(), download("Good morning", "en"));
        // Output listening is triggered by calling the permission callback with the output request
        // code and empty permission and result arrays.
        assertPlays(screen, R.id.btOutputListen, R.id.outputSpeaking,
                () -> activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_WRITE_OUTPUT_SOUND, new String[0], new int[0]), download("Buenos días", "es"));
    }

    @Test
    public void listenFailsOfflineAndWhenTheDownloadFails() throws Exception {
        translate("Good morning");
        // Points the site property at an address where nothing listens, so the download fails
        // while the device still counts as online.
        System.setProperty("translator.site", "http://127.0.0.1:1");
        activity.findViewById(R.id.btOutputListen).performClick();
        // The button returning marks the end of the failed download.
        Device.await(() -> activity.findViewById(R.id.btOutputListen).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.txt_download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.outputSpeaking).getVisibility());

        Device.offline();
        activity.findViewById(R.id.btInputListen).performClick();
        // Offline, no download starts, so the toast and the hidden progress bar are checked
        // without waiting.
        assertEquals(activity.getString(R.string.txt_internet_miss), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.inputSpeaking).getVisibility());
    }

    private void share(int item) {
        activity.findViewById(R.id.btOutputShare).performClick();
        Device.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The share popup's items sit in a ListView somewhere inside the popup content; each item
        // is matched by its menu id, not by its position.
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item)
                list.performItemClick(null, i, i);
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // Searches depth first; a leaf that is not a ViewGroup ends the loop at once and yields
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    private Intent shared() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The chooser is started only after background work, so this polls instead of reading it
        // right away.
        Device.await(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void sharesTheTranslationAsTextAndAsSound() throws Exception {
        translate("Good morning");
        share(R.id.shareText);
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        assertEquals("Buenos días", text.getStringExtra(Intent.EXTRA_TEXT));

        View block = activity.findViewById(R.id.blockUi);
        share(R.id.shareSound);
        // The blocking overlay is shown while the sound is fetched for sharing, and it must be
        // gone once the chooser has started.
        assertEquals(View.VISIBLE, block.getVisibility());
        Intent sound = shared();
        assertEquals("audio/*", sound.getType());
        Uri uri = sound.getParcelableExtra(Intent.EXTRA_STREAM);
        // The receiving app must be granted read access to the content URI.
        assertTrue((sound.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Tradutor.getFilename("Buenos días", "es"), uri.getLastPathSegment());
        // Reading through the content resolver proves that the URI leads to the downloaded MP3.
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            assertMp3(stream.readAllBytes());
        }
        assertEquals(View.GONE, block.getVisibility());

        Device.offline();
        share(R.id.shareSound);
        assertEquals(activity.getString(R.string.txt_internet_miss), ShadowToast.getTextOfLatestToast());
        // Sharing offline shows the toast, leaves the overlay hidden and starts no chooser.
        assertEquals(View.GONE, block.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingWhileListeningOrSharing() throws Exception {
        // The user leaves before the sound arrives, then before the download fails.
        translate("Good morning");
        // Registered so that playback could start if the activity were still there.
        download("Buenos días", "es");
        activity.findViewById(R.id.btOutputListen).performClick();
        activity.getMainFragment().shareSound();
        Device.leave();
        // awaitBackground returns once the tasks queued before it on AsyncTask's serial executor
        // are done; the test passes if their late results do not crash the destroyed activity.
        Device.awaitBackground();

        activity = Device.launch();
        System.setProperty("translator.site", "http://127.0.0.1:1");
        activity.findViewById(R.id.btOutputListen).performClick();
        activity.getMainFragment().shareSound();
        Device.leave();
        Device.awaitBackground();
    }

    @Test
    public void voiceInputBecomesTheTranslatedInput() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btSpeech).performClick();
        Intent recognize = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // The recognizer must be asked for the selected input language, which is English by
        // default.
        assertEquals("en", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Of the several results only the first one becomes the input, and it is translated at
        // once.
        shadow.receiveResult(recognize, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Good morning", "Good mourning"))));
        assertEquals("Good morning", ((EditText) activity.findViewById(R.id.inputText)).getText().toString());
        TranslateTest.awaitTranslation(activity);
        assertEquals("Buenos días", ((TextView) activity.findViewById(R.id.outputText)).getText().toString());

        activity.findViewById(R.id.btSpeech).performClick();
        // An empty result list clears both the input and the output.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>()));
        assertEquals("", ((EditText) activity.findViewById(R.id.inputText)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.outputText)).getText().toString());

        // No recognizer on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btSpeech).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.voice_api_missing_title), shadowOf(dialog).getTitle().toString());
    }
}
