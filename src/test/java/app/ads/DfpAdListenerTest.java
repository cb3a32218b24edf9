package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calldorado.ad.AdLoaderBase;
import com.calldorado.ad.AdLoaderListener;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.configs.Configs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DfpAdListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private AdMobLoader load(String adUnit) {
        AdMobLoader loader = new AdMobLoader(context, new AdProfileModel("dfp", adUnit, "IMAGE", false, true, null));
        context.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("adEventReportingEnabled", true).commit();
        loader.setAdLoadCallback(new AdLoaderListener() {
            public void onLoaded() {
                results.add("loaded");
            }

            public void onFailed(String errorMessage) {
                results.add("failed " + errorMessage);
            }
        });
        loader.load(context);
        shadowOf(Looper.getMainLooper()).idle();
        return loader;
    }

    private static List<String> events(AdLoaderBase loader) {
        List<String> events = new ArrayList<>();
        loader.getReportedEvents().forEach(e -> events.add(e.event));
        return events;
    }

    private int stat(String key) {
        return context.getSharedPreferences(AdLoaderBase.STATS_PREFS, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void loadedClickedOpenedClosedReachTheLoader() {
        AdMobLoader loader = load("unit-1");
        assertTrue(loader.isAdReady());
        loader.getAdView().getChildAt(0).performClick();
        DfpAdListener listener = new DfpAdListener(context, loader);
        listener.onAdClosed();
        listener.onAdClicked();
        assertEquals(List.of("loaded"), results);
        assertEquals(List.of("ad_success", "ad_impression", "ad_click", "ad_click", "ad_opened", "ad_closed", "ad_click"),
                events(loader));
        assertEquals(2, stat("ad_clicked"));
        assertEquals(1, stat("ad_closed"));
    }

    @Test
    public void noFillIsToldApartFromOtherErrors() {
        AdMobLoader noFill = load("fail:3");
        assertEquals(AdLoaderListener.AdErrorType.ERROR_NO_FILL, noFill.getErrorType());
        assertEquals(0, stat("waterfall_nofill_error"));
        AdMobLoader error = load("fail:0");
        assertEquals(AdLoaderListener.AdErrorType.ERROR_GENERIC, error.getErrorType());
        assertEquals(1, stat("waterfall_nofill_error"));
        assertEquals(List.of("failed No fill.", "failed Error 0"), results);
        assertEquals(Integer.valueOf(0), error.getReportedEvents().get(0).errorCode);
    }
}
