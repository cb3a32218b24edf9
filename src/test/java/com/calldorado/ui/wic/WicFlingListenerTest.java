package com.calldorado.ui.wic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WicFlingListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout overlay = new FrameLayout(app);
    private final AtomicInteger dismissed = new AtomicInteger();
    private final WicFlingListener listener = new WicFlingListener(app, overlay, dismissed::incrementAndGet);

    private boolean fling(float dx, float dy, float velocityX) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0);
        return listener.onFling(down, up, velocityX, 0);
    }

    @Test
    public void leftFlingSlidesTheOverlayOutAndDismisses() {
        overlay.layout(0, 0, 400, 300);
        assertTrue(fling(-200, 20, -1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-400f, overlay.getTranslationX(), 0.1f);
        assertEquals(1, dismissed.get());
    }

    @Test
    public void flingsShortSlowOrTooVerticalDoNothing() {
        // Robolectric's screen is mdpi, so the thresholds are 120 px, 150 px/s and 250 px.
        assertFalse(fling(100, 0, 1000));
        assertFalse(fling(200, 0, 100));
        assertFalse(fling(200, 300, 1000));
        assertTrue(fling(200, 0, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, dismissed.get());
    }
}
