/*
 * Hosts a translate tab and a history tab backed by a ViewPager, and keeps tab selection and page
 * position in step in both directions. It sets up analytics, ads and the rating prompt, and hides
 * the action bar while the soft keyboard is shown. Permission results and keyboard events go to
 * the translate fragment, and refresh() goes to the history fragment. Both fragments are looked up
 * by their index in the support fragment manager's list, using Tradutor.TAB_DEFAULT and
 * Tradutor.TAB_HISTORY.
 */
package com.dravario.motarjim;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.dravario.motarjim.adapter.TabsPagerAdapter;
import com.dravario.motarjim.utils.AdInterstitial;
import com.dravario.motarjim.utils.AppRater;
import com.dravario.motarjim.utils.ExternalAdJSON;
import com.dravario.motarjim.utils.KeyboardDetectorViewPager;
import com.dravario.motarjim.utils.MoneyMaker;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {
    private ActionBar actionBar;
    private TabsPagerAdapter mAdapter;
    private ViewPager viewPager;
    KeyboardDetectorViewPager rootLayout;
    AdInterstitial interstitial;

    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void showInterstitial() {
        interstitial.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        interstitial = new AdInterstitial(this);
        // The ad unit id comes from a string resource.
        interstitial.request(getString(R.string.intersticial));
        interstitial.setOnLoad(false);
        MoneyMaker.showBanner(this);

        actionBar = getSupportActionBar();
        viewPager = findViewById(R.id.viewPager);

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        // Tabs must be added in the same order as the pager's pages, because tab position and page
        // index are used interchangeably in both listeners.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        String strDefault = getResources().getString(R.string.tab_default);

        // Adding Tabs
        ActionBar.Tab defaultTab = actionBar.newTab();
        defaultTab.setText(strDefault);
        defaultTab.setIcon(R.drawable.ic_tab_translate);
        defaultTab.setTabListener(this);
        actionBar.addTab(defaultTab);

        String strHistory = getResources().getString(R.string.tab_history);
        ActionBar.Tab historyTab = actionBar.newTab();
        historyTab.setText(strHistory);
        historyTab.setIcon(R.drawable.ic_tab_history);
        historyTab.setTabListener(this);
        actionBar.addTab(historyTab);

        viewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    // Swiping the pager selects the matching tab, which in turn calls
                    // onTabSelected and hides the keyboard.
                    @Override
                    public void onPageSelected(int position) {
                        // on changing the page
                        // make respected tab selected
                        actionBar.setSelectedNavigationItem(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                });

        // ExternalAdJSON is created only when AppRater.app_launched returns false.
        if (!AppRater.app_launched(this)) {
            new ExternalAdJSON(this);
        }

        // Called last, after setContentView, because it looks up the pager view.
        setKeyBoardListener();

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The window token comes from the focused view, so nothing is done when no view has focus.
        View v = this.getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
        hideKeyboard();

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    static final int MY_PERMISSIONS_WRITE_INPUT_SOUND = 2;
    static final int MY_PERMISSIONS_WRITE_OUTPUT_SOUND = 3;

    public boolean hasWriteExternalStoragePermission() {
        // Storage access is rechecked directly instead of reading grantResults; the fragment
        // action runs only if the storage directory is both readable and writable.
        return Environment.getExternalStorageDirectory().canRead()
                && Environment.getExternalStorageDirectory().canWrite();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Request code 1 retries sharing, 2 retries playing the input sound, and 3 retries
            // playing the output sound on the translate fragment.
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().shareSound();
                }
            }
            break;
            case MY_PERMISSIONS_WRITE_INPUT_SOUND: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().playInputSound();
                }
            }
            break;
            case MY_PERMISSIONS_WRITE_OUTPUT_SOUND: {
                if (hasWriteExternalStoragePermission()) {
                    getMainFragment().playOutputSound();
                }
            }
            break;
        }
    }


    public FragmentDefault getMainFragment() {
        // Returns null before the manager holds any fragment; otherwise it relies on index 0 of
        // the manager's list being the translate fragment.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() == 0)
            return null;

        return (FragmentDefault) fragments.get(Tradutor.TAB_DEFAULT);
    }

    public FragmentHistory getHistoryFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Needs at least two fragments so that index 1 exists.
        if (fragments.size() < 2)
            return null;

        return (FragmentHistory) fragments.get(Tradutor.TAB_HISTORY);
    }

    // Keyboard events
    private KeyboardDetectorViewPager.IKeyboardChanged keyboardListener = new KeyboardDetectorViewPager.IKeyboardChanged() {

        @Override
        public void onKeyboardShown() {
            // The action bar is toggled first, so it still changes if the fragment lookup or call
            // below throws, for example when getMainFragment() returns null.
            getSupportActionBar().hide();
            try {
                FragmentDefault fragment = getMainFragment();
                fragment.onKeyboardShow();
            } catch (Exception e) {
            }
        }

        @Override
        public void onKeyboardHidden() {
            getSupportActionBar().show();
            try {
                FragmentDefault fragment = getMainFragment();
                fragment.onKeyboardHidden();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Takes off the same listener instance that setKeyBoardListener added.
     */
    public void removeKeyboardListener() {
        rootLayout.removeKeyboardStateChangedListener(keyboardListener);
    }

    public void setKeyBoardListener() {
        // Uses the same view as the pager, so the pager in the layout must be a
        // KeyboardDetectorViewPager or this assignment fails.
        rootLayout = findViewById(R.id.viewPager);
        rootLayout.addKeyboardStateChangedListener(keyboardListener);
    }


    // HISTORY FRAGMENT METHODS


    public void refresh() {
        // Does nothing until the pager has created the history fragment.
        FragmentHistory f = getHistoryFragment();
        if (f != null)
            f.refresh();
    }
}
