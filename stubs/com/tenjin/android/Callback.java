// Stand-in for the attribution SDK's deeplink callback (outside code, not served here; see TenjinSDK).
package com.tenjin.android;

import java.util.Map;

public interface Callback {
    void onSuccess(boolean clickedTenjinLink, boolean isFirstSession, Map<String, String> data);
}
