/*
 * Supplies the pager's two pages: a new FragmentDefault at the Tradutor.TAB_DEFAULT position and a
 * new FragmentHistory at Tradutor.TAB_HISTORY.
 */
package com.dravario.motarjim.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravario.motarjim.FragmentDefault;
import com.dravario.motarjim.FragmentHistory;
import com.dravario.motarjim.Tradutor;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case Tradutor.TAB_DEFAULT:
                return new FragmentDefault();
            case Tradutor.TAB_HISTORY:
                return new FragmentHistory();
        }
        // A position that matches neither tab constant yields null.
        return null;
    }

    @Override
    public int getCount() {
        // This must stay equal to the number of cases that getItem handles.
        return 2;
    }
}
