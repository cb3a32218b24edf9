package com.calldorado.ui.wic;

import android.view.ViewGroup;

/** Animations of the in-call overlay (WIC). */
public class WicScreenAnimator {
    private static final long SLIDE_DURATION_MS = 300;

    public interface SlideEndListener {
        void onDismissed();
    }

    /** Slides the overlay out sideways by its own width, then tells the listener it is gone. */
    public static void slide(ViewGroup container, boolean toLeft, SlideEndListener listener) {
        float distance = container.getWidth() > 0 ? container.getWidth()
                : container.getResources().getDisplayMetrics().widthPixels;
        container.animate()
                .translationX(toLeft ? -distance : distance)
                .setDuration(SLIDE_DURATION_MS)
                .withEndAction(listener::onDismissed)
                .start();
    }
}
