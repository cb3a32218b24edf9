package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void loadReplacesTheLoaderWithTheSameIdAndCountsRequests() {
        List<String> results = new ArrayList<>();
        InterstitialListener listener = new InterstitialListener() {
            public void onLoaded(String instanceId) {
                results.add("loaded " + instanceId);
            }

            public void onFailed(String instanceId, String errorMessage) {
                results.add("failed " + instanceId + " " + errorMessage);
            }
        };
        InterstitialController controller = InterstitialController.getInstance(context);
        controller.loadInterstitial("exit", listener);
        InterstitialLoader first = controller.getLoader("exit");
        controller.loadInterstitial("exit", listener);
        controller.loadInterstitial("fail:3", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, controller.getInterstitialList().size());
        assertTrue(controller.getLoader("exit") != first && controller.getLoader("exit").isLoaded());
        assertEquals(3, CalldoradoApplication.getInstance(context).getConfigs().getAdStatsConfig().getInterstitialRequests());
        assertEquals(List.of("loaded exit", "loaded exit", "failed fail:3 No fill."), results);
    }

    @Test
    public void interstitialsNeedAdsAllowedAndTheOptInOfTheActiveFlow() {
        prefs.edit().putBoolean("optInAccepted", true).commit();
        assertTrue(InterstitialController.canShowInterstitials(context, true));
        prefs.edit().putBoolean("newOptInFlow", true).commit();
        assertFalse(InterstitialController.canShowInterstitials(context, true));
        prefs.edit().putBoolean("newOptInAccepted", true).putBoolean("adsEnabled", false).commit();
        assertFalse(InterstitialController.canShowInterstitials(context, true));
    }
}
