package com.calldorado.sdk.framework;

import android.content.Context;

/**
 * DASH resolver which attempts to get the manifest by page parsing, falling back to remote resolving
 */
final class DashVideoResolver extends MediaUrlResolver {
    /**
     * Group 1 starts at the character before x3C, the escaped '<', and runs greedily to the last
     * MPD> on the page.
     */
    private static final String MANIFEST_PATTERN = "dash_manifest.*?(.x3C.*MPD\\>)";

    DashVideoResolver(VideoTestConfig videoConfig) {
        super(videoConfig.getLink(), videoConfig);
    }

    @Override
    String resolveVideoUrl(final Context context, String controlServerUrl, String deploymentToken) {
        String link;
        String mediaPage = fetchPage();

        // Each failed step below falls back to remote resolving with the whole page.
        String videoUrl = extractGroup(mediaPage, buildPattern());

        if (videoUrl != null) {
            // URL-decoding runs before the escape replacements.
            videoUrl = urlDecode(videoUrl);
            if (videoUrl != null) {
                videoUrl = decodeUrl(videoUrl);
                // A decoded result counts as a manifest only if it contains an XML declaration.
                if (videoUrl != null && videoUrl.contains("xml version=\"1.0\"")) {
                    link = videoUrl; //Normal path, all data was parsed from page
                } else {
                    link = resolveRemotely(context, controlServerUrl, String.valueOf(6), "", mediaPage, deploymentToken); //remote resolving
                }
            } else {
                link = resolveRemotely(context, controlServerUrl, String.valueOf(6), "", mediaPage, deploymentToken); //remote resolving
            }
        } else {
            link = resolveRemotely(context, controlServerUrl, String.valueOf(6), "", mediaPage, deploymentToken); //remote resolving
        }
        return link;
    }

    /**
     * @return string regex pattern
     */
    @Override
    String buildPattern() {
        return videoPattern != null ? videoPattern : MANIFEST_PATTERN;

    }

    /**
     * Replaces escaped sequences to decode characters
     *
     * @param url the text to decode
     * @return the decoded text
     */
    @Override
    String decodeUrl(String url) {
        // Configured replacements replace the defaults entirely and run in list order. Each entry
        // is a pair: the text to find and its replacement.
        if (urlDecoderValues.size() > 0) {
            for (String[] repl : urlDecoderValues) {
                url = url.replace(repl[0], repl[1]);
            }
        } else {
            url = url.replace("\\u0026", "&");
            url = url.replace("\\n", "");
            url = url.replace("\\x3C", "<");
            url = url.replace("\\\"", "\"");
        }
        return url;
    }
}
