package com.calldorado.ad.providers.dfp;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A text view that keeps its text on one line and ends it with an ellipsis when too long.
 */
public class SingleLineTextView extends TextView {

    public SingleLineTextView(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
