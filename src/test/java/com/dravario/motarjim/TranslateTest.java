/*
 * Robolectric tests of translating typed text and of the language spinners, against the site that
 * the translator.site property points to. translate and awaitTranslation are shared with the other
 * test classes: they set the input, press Translate and poll until the wait indicator is gone. The
 * tests cover the output, the saved history, multi-line text, blank and offline input, failed
 * requests, and language choices that retranslate, swap, toggle the listen buttons and survive a
 * relaunch.
 */
package com.dravario.motarjim;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravario.motarjim.database.DataHelper;
import com.dravario.motarjim.entity.Language;
import com.dravario.motarjim.entity.Translation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Translating typed text, and the languages.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        activity = Device.launch();
    }

    static void translate(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.inputText)).setText(text);
        activity.findViewById(R.id.btTranslate).performClick();
        // The click's work finishes in the background, so this waits until the wait view is
        // hidden.
        awaitTranslation(activity);
    }

    static void awaitTranslation(MainActivity activity) throws InterruptedException {
        final View wait = activity.findViewById(R.id.waitOutputText);
        // GONE is also the state before any request, so this returns at once when no request was
        // started.
        Device.await(() -> wait.getVisibility() == View.GONE);
    }

    private String output() {
        return ((TextView) activity.findViewById(R.id.outputText)).getText().toString();
    }

    private void select(int spinner, String code) {
        Spinner view = activity.findViewById(spinner);
        // The position is looked up from the code through the fragment, so the tests do not depend
        // on list order; the idle lets the selection listener run.
        view.setSelection(activity.getMainFragment().getLanguagePositionByCode(code));
        Device.idle();
    }

    private String selected(int spinner) {
        // The spinner items are Language objects, and the choice is identified by its code.
        return ((Language) ((Spinner) activity.findViewById(spinner)).getSelectedItem()).getCode();
    }

    @Test
    public void translatesTypedTextIntoTheOutputAndTheHistoryPage() throws Exception {
        translate(activity, "Good morning");
        assertEquals("Buenos días", output());

        List<Translation> saved = new DataHelper(activity).getHistory();
        assertEquals(1, saved.size());
        assertEquals("en", saved.get(0).getLanguageInput());
        assertEquals("es", saved.get(0).getLanguageOutput());
        assertEquals("Good morning", saved.get(0).getTextInput());
        assertEquals("Buenos días", saved.get(0).getTextOutput());

        ListView list = HistoryTest.showHistory(activity);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Buenos días", ((TextView) list.getChildAt(0).findViewById(R.id.hOutputText)).getText().toString());

        // The same text again is shown but not saved twice.
        translate(activity, "Good morning");
        // Translating the same input twice shows it again, but the history keeps one row.
        assertEquals(1, new DataHelper(activity).getHistory().size());
    }

    @Test
    public void keepsTheLinesOfSeveralLines() throws Exception {
        translate(activity, "Good morning\n\nHello");
        // The output comes back with CRLF line breaks, and the blank line is kept.
        assertEquals("Buenos días\r\n\r\nHola", output());
    }

    @Test
    public void blankInputSendsNothing() throws Exception {
        ((EditText) activity.findViewById(R.id.inputText)).setText("  \n ");
        activity.findViewById(R.id.btTranslate).performClick();
        // Input that is blank after trimming sends no request: no wait view, no toast and nothing
        // saved.
        assertEquals(View.GONE, activity.findViewById(R.id.waitOutputText).getVisibility());
        assertEquals("", output());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(new DataHelper(activity).getHistory().isEmpty());
    }

    @Test
    public void offlineShowsInternetMiss() throws Exception {
        Device.offline();
        ((EditText) activity.findViewById(R.id.inputText)).setText("Good morning");
        activity.findViewById(R.id.btTranslate).performClick();
        // The online check comes before the request, so the toast is already there without
        // waiting.
        assertEquals(activity.getString(R.string.txt_internet_miss), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.waitOutputText).getVisibility());
    }

    @Test
    public void failedRequestsShowTranslationFail() throws Exception {
        // With fr chosen the request fails here, which gives the failure toast and an empty
        // output.
        select(R.id.outputLanguage, "fr");
        translate(activity, "Good morning");
        assertEquals(activity.getString(R.string.txt_translation_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", output());

        // The site down: no cookies and no payload.
        ShadowToast.reset();
        // Clears the cookies and points the site property at an unreachable address; choosing es
        // again then retranslates the input that is still in the box.
        Tradutor.getInstance().setCookies(null);
        System.setProperty("translator.site", "http://127.0.0.1:1");
        select(R.id.outputLanguage, "es");
        awaitTranslation(activity);
        assertEquals(activity.getString(R.string.txt_translation_fail), ShadowToast.getTextOfLatestToast());
        // A failed translation saves nothing to the history.
        assertTrue(new DataHelper(activity).getHistory().isEmpty());

        // The user leaves before the failure arrives.
        activity.findViewById(R.id.btTranslate).performClick();
        // Leaving while the request is pending must not crash when its failure arrives;
        // awaitBackground waits for that failure.
        Device.leave();
        Device.awaitBackground();
    }

    @Test
    public void languageChoicesListSaveSwapRetranslateAndShowListenButtons() throws Exception {
        Spinner input = activity.findViewById(R.id.inputLanguage);
        // Four languages are offered, and each row shows a name and a flag.
        assertEquals(4, input.getAdapter().getCount());
        View row = input.getSelectedView();
        assertEquals("English", ((TextView) row.findViewById(R.id.languageName)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.imgFlag)).getDrawable());
        // By default the input is English and the output is es.
        assertEquals("es", selected(R.id.outputLanguage));

        // A choice translates the input again.
        select(R.id.outputLanguage, "fr");
        ((EditText) activity.findViewById(R.id.inputText)).setText("Good morning");
        // Switching from fr to es while text is present starts a translation without pressing
        // Translate.
        select(R.id.outputLanguage, "es");
        awaitTranslation(activity);
        assertEquals("Buenos días", output());

        // The swap button exchanges the two spinner choices, and the swap also retranslates.
        activity.findViewById(R.id.btChange).performClick();
        Device.idle();
        assertEquals("es", selected(R.id.inputLanguage));
        assertEquals("en", selected(R.id.outputLanguage));
        awaitTranslation(activity);

        // Welsh hides only the output listen button, and French brings it back.
        select(R.id.outputLanguage, "cy");
        assertEquals(View.GONE, activity.findViewById(R.id.btOutputListen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btInputListen).getVisibility());
        select(R.id.outputLanguage, "fr");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btOutputListen).getVisibility());

        // The next start restores the choices.
        activity = Device.launch();
        // The choices return after a relaunch, so they are stored and not only held in the views.
        assertEquals("es", selected(R.id.inputLanguage));
        assertEquals("fr", selected(R.id.outputLanguage));
    }
}
