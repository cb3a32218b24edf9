package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the device's advertising id off the main thread and hands it to the callback on the main
 * thread; the callback gets null when the id cannot be had.
 */
public class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
    private final Context context;
    private final String tag;
    private final AdvertisingIdCallback callback;

    public interface AdvertisingIdCallback {
        void onAdvertisingIdReceived(AdvertisingIdClient.Info advertisingIdInfo);
    }

    public AdvertisingIdTask(Context context, String tag, AdvertisingIdCallback callback) {
        this.context = context.getApplicationContext();
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... voids) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            AppLog.error(tag, "Advertising id not available: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info advertisingIdInfo) {
        callback.onAdvertisingIdReceived(advertisingIdInfo);
    }
}
