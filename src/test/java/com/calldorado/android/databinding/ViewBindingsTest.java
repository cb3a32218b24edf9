package com.calldorado.android.databinding;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBindingsTest {

    @Test
    public void inflateGivesTheLayoutsRoot() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        assertEquals(ConstraintLayout.class, CdoActivityOverlayGuideBinding.inflate(inflater).getRoot().getClass());
        assertEquals(CoordinatorLayout.class, CdoActivityWaterfallBinding.inflate(inflater).getRoot().getClass());
    }
}
