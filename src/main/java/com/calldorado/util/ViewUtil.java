package com.calldorado.util;

import android.view.View;

/** View helpers. */
public class ViewUtil {
    /** Gives a view built in code a unique id, so layout rules can refer to it. */
    public static void setId(View view) {
        view.setId(View.generateViewId());
    }
}
