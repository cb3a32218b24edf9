package com.calldorado.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/** Compares the conditions a user accepted with the ones required. */
public class PermissionsUtil {
    /**
     * True when every condition named in {@code required} is named in {@code accepted}; both are
     * comma-separated lists of condition names. Nothing required is always accepted.
     */
    public static boolean conditionsAccepted(String accepted, String required) {
        if (TextUtils.isEmpty(required)) {
            return true;
        }
        if (TextUtils.isEmpty(accepted)) {
            return false;
        }
        List<String> acceptedList = Arrays.asList(accepted.replace(" ", "").split(","));
        for (String condition : required.replace(" ", "").split(",")) {
            if (!condition.isEmpty() && !acceptedList.contains(condition)) {
                return false;
            }
        }
        return true;
    }
}
