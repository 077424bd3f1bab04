/*
 * Robolectric tests of the History tab. Each test starts a fresh user and launches MainActivity.
 * It then fills the history either through the Translate page or directly through DataHelper
 * followed by activity.refresh. It checks the list rows, the empty view, the listen buttons,
 * deletion through the context menu and the hundred-row cap.
 */
package com.dravario.motarjim;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravario.motarjim.database.DataHelper;
import com.dravario.motarjim.entity.Translation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The History page and its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        activity = Device.launch();
    }

    /**
     * Selects the History tab on the action bar and idles the main looper, so the pager has
     * switched pages before the list is looked up; TranslateTest uses this too.
     */
    static ListView showHistory(MainActivity activity) {
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(Tradutor.TAB_HISTORY));
        Device.idle();
        return activity.findViewById(R.id.historyList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds an unsaved Translation holding only the two language codes and the two texts that
     * these tests need.
     */
    private static Translation translation(String from, String to, String input, String output) {
        Translation t = new Translation();
        t.setLanguageInput(from);
        t.setLanguageOutput(to);
        t.setTextInput(input);
        t.setTextOutput(output);
        return t;
    }

    @Test
    public void listsTranslationsNewestFirstWithFlagsDatesAndListenButtons() throws Exception {
        ListView list = showHistory(activity);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtEmpty).getVisibility());

        TranslateTest.translate(activity, "Good morning");
        // Waits more than a second between saves so the two rows get different save times and the
        // newest-first order can be asserted.
        Thread.sleep(1100);
        TranslateTest.translate(activity, "Hello");
        Device.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtEmpty).getVisibility());
        // Depends on the translator site answering Hello with Hola, which is asserted next.
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("Hello", text(newest, R.id.hInputText));
        assertEquals("Hola", text(newest, R.id.hOutputText));
        assertEquals("Good morning", text(list.getChildAt(1), R.id.hInputText));
        assertTrue(text(newest, R.id.hDate).endsWith("ago"));
        BitmapDrawable flag = (BitmapDrawable) ((ImageView) newest.findViewById(R.id.hOutputFlag)).getDrawable();
        // Identifies the output flag by the colour of its top-left pixel.
        assertEquals(0xFFF4C430, flag.getBitmap().getPixel(0, 0));

        // Welsh is not pronounceable.
        Thread.sleep(1100);
        // Rows written directly to the database appear only after activity.refresh and an idle.
        new DataHelper(activity).addTranslation(translation("en", "cy", "Thanks", "Diolch"));
        Thread.sleep(1100);
        new DataHelper(activity).addTranslation(translation("cy", "en", "Diolch", "Thanks"));
        activity.refresh();
        Device.idle();
        // Row 0 is the cy to en row, so its Welsh input hides the input listen button; row 1 is en
        // to cy, so its output listen button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.hBtInputListen).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.hBtOutputListen).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.hBtInputListen).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.hBtOutputListen).getVisibility());
    }

    @Test
    public void rowsPlayTheirTextAndDeleteForGood() throws Exception {
        new DataHelper(activity).addTranslation(translation("en", "es", "Good morning", "Buenos días"));
        Thread.sleep(1100);
        new DataHelper(activity).addTranslation(translation("en", "es", "Hello", "Hola"));
        activity.refresh();
        ListView list = showHistory(activity);

        View row = list.getChildAt(0);
        // Plays the newest row's output through the shared assertPlays, with the download path
        // registered for Hola in es.
        ListenShareVoiceTest.assertPlays(row, R.id.hBtOutputListen, R.id.hOutputSpeaking,
                () -> row.findViewById(R.id.hBtOutputListen).performClick(), ListenShareVoiceTest.download("Hola", "es"));

        // Opens the row's context menu, as a long press does; its first item must be the delete
        // label.
        list.showContextMenuForChild(row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lbl_delete), menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        Device.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Good morning", text(list.getChildAt(0), R.id.hInputText));

        // A relaunch reads the database again, which proves the deletion was stored and not only
        // removed from the adapter.
        activity = Device.launch();
        List<Translation> saved = new DataHelper(activity).getHistory();
        assertEquals(1, saved.size());
        assertEquals("Good morning", saved.get(0).getTextInput());
        assertEquals(1, showHistory(activity).getAdapter().getCount());
    }

    @Test
    public void keepsTheNewestHundred() {
        DataHelper database = new DataHelper(activity);
        // Inserts 101 rows, one past the cap; the oldest row, text 0, must be the one dropped.
        for (int i = 0; i < 101; i++)
            database.addTranslation(translation("en", "es", "text " + i, "texto " + i));
        List<Translation> saved = database.getHistory();
        assertEquals(100, saved.size());
        for (Translation t : saved)
            assertNotEquals("text 0", t.getTextInput());
    }
}
