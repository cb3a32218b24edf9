package app.ads;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copy-on-write list of interstitial loaders, looked up by instance id.
 */
public class InterstitialLoaderList extends CopyOnWriteArrayList<InterstitialLoader> {

    public InterstitialLoader getLoader(String instanceId) {
        for (InterstitialLoader loader : this) {
            if (loader.getInstanceId().equals(instanceId)) {
                return loader;
            }
        }
        return null;
    }

    public void removeLoader(String instanceId) {
        removeIf(loader -> loader.getInstanceId().equals(instanceId));
    }
}
