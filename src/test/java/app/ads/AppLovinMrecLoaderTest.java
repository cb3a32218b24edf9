package app.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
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
public class AppLovinMrecLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private AppLovinMrecLoader load(String adUnit) throws InterruptedException {
        AppLovinMrecLoader loader = new AppLovinMrecLoader(context, new AdProfileModel("applovin", adUnit, "IMAGE", false, true, null));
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
        int before = results.size();
        loader.load(context);
        // load() hands over to a background coroutine, which posts to the main thread.
        for (int i = 0; i < 500 && results.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loader;
    }

    @Test
    public void mrecLoadsClicksAndFails() throws InterruptedException {
        AppLovinMrecLoader loader = load("mrec-1");
        MaxAdView view = (MaxAdView) loader.getAdView();
        float density = context.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        assertEquals(Math.round(300 * density), lp.width);
        assertEquals(Math.round(250 * density), lp.height);
        view.getChildAt(0).performClick();
        load("fail:204");
        load("");
        assertEquals(List.of("loaded", "failed No fill", "failed No ad unit ID for ApplovinBannerLoader"), results);
        assertEquals(1, context.getSharedPreferences(AdLoaderBase.STATS_PREFS, Context.MODE_PRIVATE).getInt("ad_clicked", 0));
        List<String> events = new ArrayList<>();
        loader.getReportedEvents().forEach(e -> events.add(e.event));
        assertEquals(List.of("ad_success", "ad_impression", "ad_click"), events);
    }
}
