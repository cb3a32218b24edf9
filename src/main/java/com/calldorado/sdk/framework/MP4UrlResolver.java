package com.calldorado.sdk.framework;

import android.content.Context;

/**
 * Type 3: a progressive MP4 link taken from the page (the configured pattern, else the first
 * quoted https link to an .mp4 file), falling back to remote resolution under test number 3.
 */
final class MP4UrlResolver extends MediaUrlResolver {

    private static final String mp4Pattern = "\"(https:\\/\\/[^\"]*?\\.mp4[^\"]*)\"";

    private final String identifier;

    MP4UrlResolver(final VideoTestConfig videoConfig) {
        super(videoConfig.getLink(), videoConfig);
        identifier = videoConfig.getIdentifier();
    }

    @Override
    String resolveVideoUrl(Context context, final String serverUrl, final String dk) {
        final String response = fetchPage();
        final String extractedUrl = extractGroup(response, buildPattern());

        if (extractedUrl != null) {
            String url = urlDecode(extractedUrl);
            if (url != null) {
                url = decodeUrl(url);
                if (isValidUrl(url)) {
                    return url;
                }
            }
        }
        return resolveRemotely(context, serverUrl, String.valueOf(3), identifier, response, dk);
    }

    @Override
    String buildPattern() {
        return videoPattern != null ? videoPattern : mp4Pattern;
    }
}
