/*
 * Resolves a playable video URL for a test described by a VideoTestConfig. It first tries to
 * extract the URL locally from a fetched page using the inherited pattern and decoders. If that
 * fails, it asks a remote resolver, sending the config's type and identifier along with the
 * scraped page.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class ConfigUrlResolver extends MediaUrlResolver {

    // Resolving data (provided by config)
    private final String testIdentifier;
    private final int testType;

    ConfigUrlResolver(@NonNull VideoTestConfig config) {
        super(config.getLink(), config);

        testIdentifier = config.getIdentifier();
        testType = config.getType();
    }

    /**
     * Local steps run in order: regex group, then URL-decode, then configured replacements, then
     * validity check. Failure at any step falls through to resolveRemotely with the same scraped
     * page.
     */
    @Nullable @Override String resolveVideoUrl(@NonNull Context context, @NonNull String videoResolverUrl, @NonNull String deploymentToken) {
        String scrapedPage = fetchPage();
        String encodedRegexGroup;
        String decodedUrl;

        // Try to extract the url via local regex
        if (videoPattern != null) {
            encodedRegexGroup = extractGroup(scrapedPage, videoPattern);
            if (encodedRegexGroup != null) {
                decodedUrl = urlDecode(encodedRegexGroup);
                if (decodedUrl != null) {
                    decodedUrl = decodeUrl(decodedUrl);
                    if (isValidUrl(decodedUrl)) {
                        return decodedUrl;
                    }
                }
            }
        }

        // If local extraction fails, ask the remote resolver.
        return resolveRemotely(context, videoResolverUrl, String.valueOf(testType), testIdentifier, scrapedPage, deploymentToken);
    }

    @Nullable @Override String buildPattern() {
        return null;
    }

    /**
     * Pairs are applied in list order and each replaces every occurrence. Because of that, a later
     * pair can rewrite an earlier pair's output: ("a","b") followed by ("b","c") turns "a" into
     * "c". An empty list returns the input unchanged.
     */
    @Nullable @Override String decodeUrl(@NonNull String urlToDecode) {
        // Replace each configured pair in the url
        if (urlDecoderValues.size() > 0) {
            for (String[] value : urlDecoderValues) {
                urlToDecode = urlToDecode.replace(value[0], value[1]);
            }
            return urlToDecode;
        }
        return urlToDecode;
    }
}
