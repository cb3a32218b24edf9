// Stand-in for Google Mobile Ads (not served here): an ad request and the error codes a load can fail with.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Answers on the main thread: an ad unit id "fail:<code>" fails with that code (3 = no fill), any
     * other id is filled by the stand-in adapter.
     */
    public static void answer(String adUnitId, Filled filled, Failed failed) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (adUnitId.startsWith("fail:")) {
                int code = Integer.parseInt(adUnitId.substring(5));
                failed.run(new LoadAdError(code, code == ERROR_CODE_NO_FILL ? "No fill." : "Error " + code,
                        new ResponseInfo(null, java.util.Collections.singletonList(
                                new AdapterResponseInfo("StandInAdapter", new AdError(code, "Error " + code))))));
            } else {
                filled.run(new ResponseInfo("StandInAdapter", java.util.Collections.emptyList()));
            }
        });
    }

    public interface Filled {
        void run(ResponseInfo info);
    }

    public interface Failed {
        void run(LoadAdError error);
    }
}
