package com.calldorado.ui.shared_wic_aftercall.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calldorado.CalldoradoApplication;
import com.calldorado.search.CallData;
import com.calldorado.search.Search;
import com.calldorado.ui.views.custom.WrapContentViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A page whose view is a block of the given height, as a host screen's page would be. */
    private static class BlockPage extends CalldoradoFeatureView {
        private final View view;

        BlockPage(Application app, int height) {
            super(app);
            view = new FrameLayout(app);
            view.setMinimumHeight(height);
        }

        @Override
        public View getRootView() {
            return view;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public boolean isActionTab() {
            return false;
        }
    }

    @Test
    public void pagerServesPagesAndTakesTheCurrentPageHeight() {
        // The pager builds its pages only once it is attached to a window, as in a host screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WrapContentViewPager pager = new WrapContentViewPager(host);
        host.setContentView(pager);
        BlockPage tall = new BlockPage(app, 300);
        CalendarLauncherViewPage calendar = new CalendarLauncherViewPage(app);
        pager.setAdapter(new ViewPagerAdapter(app, new ArrayList<>(Arrays.asList(tall, calendar)), pager));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, pager.getChildCount());
        assertSame(tall.getRootView(), pager.getChildAt(0));
        assertTrue(pager.getChildAt(1) instanceof LinearLayout);
        pager.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
        assertEquals(300, pager.getMeasuredHeight());
    }

    @Test
    public void calendarTabOpensTheCalendarOrToastsThenMinimisesTheOverlay() {
        CalendarLauncherViewPage calendar = new CalendarLauncherViewPage(app);
        assertNotNull(calendar.getIcon());
        calendar.onSelected();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("No calendar app found", ShadowToast.getTextOfLatestToast());
        assertTrue(CalldoradoApplication.getInstance(app).getAftercallManager().isWicMinimized());

        ComponentName calendarApp = new ComponentName("calendar.app", "calendar.app.CalendarActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority("com.android.calendar", null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendarApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendarApp, filter);
        calendar.onSelected();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getData().toString().startsWith("content://com.android.calendar/time/"));

        // In the after-call screen the host hands the page its activity, which starts the calendar
        // without a new task.
        Activity afterCall = Robolectric.buildActivity(Activity.class).setup().get();
        calendar.setAftercall(true);
        calendar.setContext(afterCall);
        calendar.onSelected();
        assertEquals(0, shadowOf(afterCall).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void callDataJoinsTheProviderAndTheStoredSearch() {
        CalldoradoApplication holder = CalldoradoApplication.getInstance(app);
        holder.getPhoneNumberProvider().setPhoneNumber("+4512345678", 1, "caller-1");
        CallData empty = new BlockPage(app, 1).getCallData(app);
        assertEquals("+4512345678", empty.phoneNumber);
        assertEquals("Unknown", empty.carrierName);
        assertFalse(empty.blocked);

        holder.getComponents().getSettings().setSearchResult(new Search("Ann", 7, true, false,
                new Search.Carrier("Net"), 1, new Search.SearchData(true)));
        CallData found = new BlockPage(app, 1).getCallData(app);
        assertEquals("Ann", found.name);
        assertEquals(7, found.score);
        assertEquals("Net", found.carrierName);
        assertTrue(found.blocked && found.spam);
    }
}
