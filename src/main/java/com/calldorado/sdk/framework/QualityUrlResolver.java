/*
 * Extracts a video URL from the page with a regex chosen from the configured quality code and
 * format type, and otherwise hands the page to server-side resolution. resolveVideoUrl fetches the
 * page, takes the first capture group of buildPattern, URL-decodes it, applies this class's
 * decodeUrl and returns the result if it parses as a URL. Any failure along the way sends the raw
 * page to resolveRemotely with test number 2 and the quality as identifier.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

import java.util.Locale;

class QualityUrlResolver extends MediaUrlResolver {

    /**
     * Only these two identifier values select a source key; any other value falls back to the
     * og:video meta pattern.
     */
    private static final String sdQualityCode = "0";
    private static final String hdQualityCode = "1";

    private final String quality;
    /**
     * Type 2 selects the mp4-only pattern, and any other value selects the generic https pattern.
     */
    private final int formatMode;

    private static final String hdSourceKey = "hd_src";
    private static final String sdSourceKey = "sd_src";

    /**
     * The escaped slashes match plain slashes, and the lazy group stops at the first quote
     * followed by a comma.
     */
    private static final String mp4Pattern = ":\"(https:\\/\\/.*?.mp4.*?)\",";
    private static final String ogVideoPattern = "<meta\\sproperty=\"og:video\"\\scontent=\"(https:\\/\\/.*?.mp4.*?)\"\\s/>";
    private static final String genericPattern = ":\"(https:.*?)\"";


    QualityUrlResolver(final VideoTestConfig videoConfig){
        super(videoConfig.getLink(), videoConfig);
        quality = videoConfig.getIdentifier();
        formatMode = videoConfig.getType();
    }

    @Override
    String resolveVideoUrl(Context context, final String serverUrl, final String dk) {
        final String response = fetchPage();

        final String extractedUrl = extractGroup(response, buildPattern());

        String url;
        if(extractedUrl != null){
            // Percent-decoding runs before the string replacements; a null from either step, or an
            // invalid URL, leads to the remote path.
            url = urlDecode(extractedUrl);
            if (url != null){
                url = decodeUrl(url);
                if(isValidUrl(url)){
                    return url;
                }
            }
        }

        // response may be null here, in which case resolveRemotely uploads an empty payload.
        return resolveRemotely(context, serverUrl, String.valueOf(2), quality, response, dk);
    }

    @Override
    String buildPattern() {
        String temp;
        // A configured pattern always takes priority over the built-in ones.
        if ((temp = videoPattern) != null){
            return temp;
        }

        if(quality.equals(sdQualityCode)){
            return String.format(Locale.ENGLISH, "%s%s", sdSourceKey, (formatMode == 2) ? mp4Pattern : genericPattern);
        }else if (quality.equals(hdQualityCode)){
            return String.format(Locale.ENGLISH, "%s%s", hdSourceKey,(formatMode == 2) ? mp4Pattern : genericPattern);
        }

        return ogVideoPattern;
    }

    @Override
    String decodeUrl(String url) {
        // Same scheme as the base method, but the default branch also unescapes &amp; and \x3C.
        if (urlDecoderValues.size() > 0)
        {
            for (String[] replacementDetails : urlDecoderValues)
            {
                url = url.replace(replacementDetails[0], replacementDetails[1]);
            }
        } else
        {
            // &amp; is replaced first, then the escaped sequences. The literal \x3C becomes a
            // double quote.
            url = url.replace("&amp;", "&");
            url = url.replace("\\x3C", "\"");
            url = url.replace("\\u0026", "&");
        }
        return url;
    }
}
