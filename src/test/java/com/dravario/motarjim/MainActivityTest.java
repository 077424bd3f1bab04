/*
 * Robolectric tests of MainActivity's start: the Tradutor application class, the two action-bar
 * tabs kept in step with the ViewPager in both directions, the layout change when the soft
 * keyboard takes space, and the rating prompt across repeated launches. setUp only resets the
 * user, so each test launches the app itself, and the rating test launches it several times over
 * the same preferences.
 */
package com.dravario.motarjim;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dravario.motarjim.utils.AppRater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start with its tabs and pages, and the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void startsWithTwoTabsOverThePagerKeptInStep() throws Exception {
        MainActivity activity = Device.launch();
        // The manifest must name Tradutor as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Tradutor);
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals("Translate", bar.getTabAt(Tradutor.TAB_DEFAULT).getText());
        assertEquals("History", bar.getTabAt(Tradutor.TAB_HISTORY).getText());
        assertTrue(activity.getMainFragment() != null && activity.getHistoryFragment() != null);

        // Goes from tab to pager and then from pager back to tab; each direction needs an idle for
        // its listener to run.
        bar.selectTab(bar.getTabAt(Tradutor.TAB_HISTORY));
        Device.idle();
        assertEquals(Tradutor.TAB_HISTORY, pager.getCurrentItem());

        pager.setCurrentItem(Tradutor.TAB_DEFAULT);
        Device.idle();
        assertEquals(Tradutor.TAB_DEFAULT, bar.getSelectedNavigationIndex());
    }

    @Test
    public void keyboardHidesTheActionBarAndTheOutputUntilItCloses() throws Exception {
        MainActivity activity = Device.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View output = activity.findViewById(R.id.layoutOutputText);
        RelativeLayout.LayoutParams translate = (RelativeLayout.LayoutParams) activity.findViewById(R.id.btTranslate).getLayoutParams();

        // The window gives half its height to the soft keyboard, as adjustResize does.
        content.setPadding(0, 0, 0, content.getHeight() / 2);
        // Layout runs on idle, and losing half the height must count as the keyboard being shown.
        Device.idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, output.getVisibility());
        // While the keyboard is shown, the Translate button is aligned to the parent's bottom
        // instead of the vertical centre; a rule value of zero means the rule is not set.
        assertNotEquals(0, translate.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, translate.getRules()[RelativeLayout.CENTER_VERTICAL]);

        // Restoring the full height must undo each of those changes.
        content.setPadding(0, 0, 0, 0);
        Device.idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, output.getVisibility());
        assertNotEquals(0, translate.getRules()[RelativeLayout.CENTER_VERTICAL]);
        assertEquals(0, translate.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void asksForARatingFromTheFifthLaunchUntilDeclined() throws Exception {
        // Launches 1 to 4 show no dialog; every launch is counted because the preferences persist
        // for the whole test.
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            Device.launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Device.launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Declining sets the opt-out flag, so a later launch must not prompt even though the count
        // is past five.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();

        // Clears the recorded dialog so that the null check sees only what the next launch does.
        ShadowAlertDialog.reset();
        Device.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
