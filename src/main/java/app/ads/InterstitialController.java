/*
 * Process-wide holder of interstitial loaders, kept in one InterstitialLoaderList and found by
 * instance id. getInstance builds the singleton once, using double-checked locking on a volatile
 * field. loadInterstitial counts the request in ad stats, replaces any loader for the id and
 * starts the new one. canShowInterstitials is a static gate on ads being enabled and on the opt-in
 * flag that fits the current flow. getLoader and checkExitInterstitial look loaders up by id.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;

public class InterstitialController {
    private static final String TAG = "fGf";

    /**
     * volatile lets the unsynchronized first check in getInstance see only a fully constructed
     * controller.
     */
    private static volatile InterstitialController instance = null;

    private CalldoradoApplication application;

    private InterstitialLoaderList interstitialList;

    private Context appContext;

    /**
     * Only the first caller's context is kept; later contexts are ignored, and setContext is the
     * way to replace appContext.
     */
    public static InterstitialController getInstance(Context c) {
        if (instance == null) {
            synchronized (InterstitialController.class) {
                if (instance == null) {
                    instance = new InterstitialController(c);
                    AppLog.debug(TAG, "Creating new interstitial controller singleton");
                }
            }
        }
        return instance;
    }

    private InterstitialController(Context c) {
        // Kept exactly as passed and given to every new loader, while application is resolved from
        // the application context.
        this.appContext = c;
        this.application = CalldoradoApplication.getInstance(c.getApplicationContext());
        this.interstitialList = new InterstitialLoaderList();

    }

    /**
     * Static shortcut to easily know if we should even show interstitials. The
     * answer is false if the user is premium or if the opt in is not accepted.
     */
    public static boolean canShowInterstitials(Context c, boolean isRequestToShow) {
        CalldoradoApplication application = CalldoradoApplication.getInstance(c);

        // If the user is premium, we shouldn't care about preloaded
        // interstitials.
        if (!application.getConfigs().clientConfig().isAdsEnabled()) {
            AppLog.warn(TAG, "User is premium, not showing interstitials");
            return false;
        }

        boolean optInAccepted;

        // Which opt-in flag counts depends on application.isNewOptInFlow().
        if (!application.isNewOptInFlow()) {
            optInAccepted = application.getConfigs().getOptInConfig()
                    .isOptInAccepted();
        } else {
            optInAccepted = application.getConfigs().getOptInConfig().isNewOptInAccepted();
        }

        if (!optInAccepted) {
            AppLog.warn(TAG, "Opt-in not accepted, not showing interstitials");

            return false;
        }

        return true;
    }

    public static void checkExitInterstitial(Activity c, String instanceId) {
        InterstitialLoaderList list =
                InterstitialController.getInstance(c).getInterstitialList();
        if (list != null) {
            InterstitialLoader loader = list.getLoader(instanceId);
            if (loader != null) {
                AppLog.debug(TAG, "Getting loader from list");
                loader = list.getLoader(instanceId);

                if (loader == null) {
                    return;
                }

                // The loaded state is only logged; this method returns nothing and shows nothing.
                boolean ret = loader.isLoaded();

                AppLog.debug(TAG, "checkForExitInterstitial loaded = " + ret);

            }
        }
    }

    public void loadInterstitial(String instansid, InterstitialListener listener) {
        // The stored request counter is read, incremented and written back before the loader is
        // even created.
        application.getConfigs().getAdStatsConfig()
                .setInterstitialRequests(application.getConfigs().getAdStatsConfig().getInterstitialRequests() + 1);

        // removeLoader runs with the id before the new loader is added, and getLoader keeps the
        // last match anyway, so lookups by this id reach the new loader.
        interstitialList.removeLoader(instansid);

        InterstitialLoader loader = new InterstitialLoader(appContext, instansid, listener);
        interstitialList.add(loader);
        // load starts after the loader is in the list, so it can already be found while loading.
        loader.load();
    }

    /**
     * Get the list of interstitial loaders. {@link InterstitialLoader}
     */
    public InterstitialLoaderList getInterstitialList() {
        if (interstitialList != null) {
            AppLog.debug(TAG, "interstitial list size = " + interstitialList.size());
        } else {
            AppLog.error(TAG, "interstitial list is null");
        }

        return interstitialList;
    }

    /**
     * Clear the interstitial list.
     */
    public void clearList() {
        if (interstitialList != null) {
            interstitialList.clear();
        }
    }

    /**
     * Set the context
     */
    public void setContext(Context c) {
        this.appContext = c;
    }

    public InterstitialLoader getLoader(String instanceId) {

        InterstitialLoader loader = null;

        if (!TextUtils.isEmpty(instanceId) && !interstitialList.isEmpty()) {
            // The loop never breaks, so with duplicate ids the last match in list order wins; a
            // null or empty id returns null without scanning.
            for (InterstitialLoader temp : interstitialList) {
                if (instanceId.equals(temp.getInstanceId())) {
                    loader = temp;
                }
            }
        }

        return loader;
    }
}
