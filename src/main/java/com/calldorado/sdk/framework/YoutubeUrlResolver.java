/*
 * Finds a playable YouTube stream URL for a video test by matching a regex against the fetched
 * page, and falls back to the base resolver's remote lookup when that fails. The pattern depends
 * on the test type taken from VideoTestConfig, and the page is searched first raw and then
 * URL-decoded.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

import java.util.Locale;

class YoutubeUrlResolver extends MediaUrlResolver {
    private static final String TAG = "TUYoutubeURLResolver";
    private static final String ITAG_URL_PATTERN = "\"itag\":%s,\"url\":\"([^\"]+)\"";
    private static final String DASH_MANIFEST_PATTERN = "dashManifestUrl.*?(https:\\/\\/.*?)\"";
    private static final String HLS_MANIFEST_PATTERN = "hlsManifestUrl.*?(https:\\/\\/.*?)\"";

    private final int testType;
    private final String testIdentifier;

    YoutubeUrlResolver(VideoTestConfig config) {
        super(config.getLink(), config);
        this.testType = config.getType();
        this.testIdentifier = config.getIdentifier();
    }

    @Override
    String resolveVideoUrl(Context context, String videoResolverUrl,
                           String deploymentToken) {
        String pageContent = fetchPage();
        if (pageContent != null) {
            try {
                String pattern = buildPattern();
                String value = extractGroup(pageContent, pattern);
                // A second search on the URL-decoded page catches matches that only appear once
                // the page's encoded characters are decoded.
                if (value == null) {
                    value = extractGroup(urlDecode(pageContent), pattern);
                }

                if (value != null) {
                    try {
                        // The match is URL-decoded, then passed through decodeUrl, and returned
                        // only if isValidUrl accepts it; an exception here is logged and falls
                        // through to the remote lookup.
                        value = urlDecode(value);
                        if (value != null) {
                            value = decodeUrl(value);
                            if (isValidUrl(value)) {
                                return value;
                            }
                        }
                    } catch (Exception exception) {
                        LogManager.log(LogLevel.WARNING.code, TAG, "Ex during network call.", exception);
                    }
                }
            } catch (Exception exception) {
                LogManager.log(LogLevel.ERROR.code, TAG, "Error parsing Youtube link.", exception);
            }
        }
        // Reached when the page fetch returned null, nothing matched, or the result was invalid;
        // the remote resolver gets testType as text, the identifier and the page content, which
        // may be null.
        return resolveRemotely(context, videoResolverUrl, String.valueOf(testType),
                testIdentifier, pageContent, deploymentToken);
    }


    @Override
    String buildPattern(){
        // A videoPattern from the base class overrides the type-based choice. Type 1 formats
        // testIdentifier into the itag pattern, type 5 selects the DASH manifest, and any other type the
        // HLS manifest.
        if (videoPattern != null) {
            return videoPattern;
        }
        if(testType == 1) {
            // Example: testType 1 with identifier "22" gives a pattern matching "itag":22,"url":"
            // followed by the URL, which is captured up to the next quote.
            return String.format(Locale.ENGLISH, ITAG_URL_PATTERN, testIdentifier);
        }
        else if (testType == 5) {
            return DASH_MANIFEST_PATTERN;
        }
        else {
            return HLS_MANIFEST_PATTERN;
        }
    }
}
