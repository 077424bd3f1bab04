package com.dravario.motarjim.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A ViewPager that tells its listeners when its height shrinks for the soft keyboard and when it
 * grows back. The tallest height seen at the current width is the height without keyboard.
 */
public class KeyboardDetectorViewPager extends ViewPager {

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private final ArrayList<IKeyboardChanged> keyboardListeners = new ArrayList<>();
    private int fullHeight;
    private boolean keyboardShown;

    public KeyboardDetectorViewPager(Context context) {
        super(context);
    }

    public KeyboardDetectorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListeners.add(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width (rotation) starts over. The keyboard takes more than a quarter of the height;
        // it has gone only when the full height is back, as the action bar that is hidden while it
        // shows gives the pager some height again.
        fullHeight = (w != oldw) ? h : Math.max(fullHeight, h);
        boolean shown = keyboardShown ? h < fullHeight : h < fullHeight * 3 / 4;
        if (shown == keyboardShown)
            return;
        keyboardShown = shown;
        for (IKeyboardChanged listener : new ArrayList<>(keyboardListeners)) {
            if (shown)
                listener.onKeyboardShown();
            else
                listener.onKeyboardHidden();
        }
    }
}
