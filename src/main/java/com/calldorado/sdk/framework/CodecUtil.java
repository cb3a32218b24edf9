package com.calldorado.sdk.framework;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names the profile and level numbers that MediaExtractor reports, from the constants of
 * MediaCodecInfo.CodecProfileLevel of the track's codec (for example "ProfileHigh", "Level31").
 */
final class CodecUtil {

    /** Codec types by index; each one is the prefix of its constants in CodecProfileLevel. */
    private static final String[] MIME_TYPES = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_VP9, MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_AV1,
            MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_VIDEO_H263};
    private static final String[] PREFIXES = {"AVC", "HEVC", "VP9", "VP8", "AV1", "MPEG4", "H263"};

    private CodecUtil() {
    }

    /** The codec type of a mime type, or -1 for one without profile constants. */
    static int getCodecType(String mime) {
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (MIME_TYPES[i].equals(mime)) {
                return i;
            }
        }
        return -1;
    }

    static String getProfileName(int codecType, int profile) {
        return constantName(codecType, "Profile", profile);
    }

    static String getLevelName(int codecType, int level) {
        return constantName(codecType, "Level", level);
    }

    /** An unknown codec type or value gives the number itself. */
    private static String constantName(int codecType, String kind, int value) {
        if (codecType >= 0 && codecType < PREFIXES.length) {
            String prefix = PREFIXES[codecType];
            for (Field field : MediaCodecInfo.CodecProfileLevel.class.getFields()) {
                String name = field.getName();
                try {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                            && name.startsWith(prefix) && name.contains(kind) && field.getInt(null) == value) {
                        return name.substring(prefix.length());
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return String.valueOf(value);
    }
}
