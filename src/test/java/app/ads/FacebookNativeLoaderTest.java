package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calldorado.ad.AdLoaderBase;
import com.calldorado.ad.AdLoaderListener;
import com.calldorado.ad.AdTracker;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.configs.Configs;
import com.calldorado.ad.providers.facebook.FacebookCdoNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookNativeLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private FacebookNativeLoader load(String placement, boolean mayRequest) {
        FacebookNativeLoader loader = new FacebookNativeLoader(context,
                new AdProfileModel("facebook", placement, "IMAGE", false, mayRequest, null));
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
        loader.prepare();
        loader.load(context);
        shadowOf(Looper.getMainLooper()).idle();
        return loader;
    }

    private int stat(String prefs, String key) {
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void filledAdGivesItsViewAndReportsSuccess() {
        FacebookNativeLoader loader = load("placement-1", true);
        assertEquals(List.of("loaded"), results);
        assertTrue(loader.getAdView() instanceof FacebookCdoNativeAd);
        assertTrue(loader.isAdReady());
        assertEquals(1, stat(AdLoaderBase.STATS_PREFS, "ad_loaded"));
        assertEquals(1, stat(AdTracker.PREFS, "facebook_requests"));
        assertEquals(1, stat(AdTracker.PREFS, "facebook_success"));
        List<String> events = new ArrayList<>();
        loader.getReportedEvents().forEach(e -> events.add(e.event));
        assertEquals(List.of("ad_requested", "ad_on_media_downloaded", "ad_impression", "ad_success"), events);
    }

    @Test
    public void noFillAndErrorAreToldApart() {
        FacebookNativeLoader noFill = load("fail:1001", true);
        assertEquals(AdLoaderListener.AdErrorType.ERROR_NO_FILL, noFill.getErrorType());
        assertEquals(0, stat(AdLoaderBase.STATS_PREFS, "waterfall_nofill_error"));
        FacebookNativeLoader error = load("fail:2000", true);
        assertEquals(AdLoaderListener.AdErrorType.ERROR_GENERIC, error.getErrorType());
        assertEquals(1, stat(AdLoaderBase.STATS_PREFS, "waterfall_nofill_error"));
        assertEquals(List.of("failed No fill", "failed Error 2000"), results);
        assertNull(error.getAdView());
    }

    @Test
    public void forcedNoFillIsReportedOnceAsNoFill() {
        FacebookNativeLoader loader = load("placement-1", false);
        assertEquals(AdLoaderListener.AdErrorType.ERROR_NO_FILL, loader.getErrorType());
        loader.onError(null, new AdLoadError(2000, "late"));
        assertEquals(List.of("failed Forced no fill"), results);
        assertEquals(0, stat(AdTracker.PREFS, "facebook_requests"));
    }
}
