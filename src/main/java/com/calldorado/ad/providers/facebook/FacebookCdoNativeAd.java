package com.calldorado.ad.providers.facebook;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The view of one Facebook native ad: title, body, a media area (an image, or a frame for video)
 * and the call-to-action button.
 */
public class FacebookCdoNativeAd extends RelativeLayout {

    private static final int TYPE_IMAGE = 0;

    private final int type;
    /** 0: the whole ad takes clicks, otherwise only the call-to-action button. */
    private int clickZone;
    private TextView titleView;
    private TextView bodyView;
    private View mediaView;
    private Button callToActionButton;

    public FacebookCdoNativeAd(Context context, int type) {
        super(context);
        this.type = type;
    }

    public void setClickZone(int clickZone) {
        this.clickZone = clickZone;
    }

    /** Builds the views: layout style 0 puts the media above the texts, any other below them. */
    public void initViews(int layoutStyle) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(getContext());
        bodyView = new TextView(getContext());
        mediaView = type == TYPE_IMAGE ? new ImageView(getContext()) : new FrameLayout(getContext());
        mediaView.setBackgroundColor(Color.LTGRAY);
        callToActionButton = new Button(getContext());
        column.addView(titleView);
        column.addView(bodyView);
        column.addView(mediaView, layoutStyle == 0 ? 0 : 2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(callToActionButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void populateAd(NativeAd nativeAd) {
        titleView.setText(nativeAd.getAdHeadline());
        bodyView.setText(nativeAd.getAdBodyText());
        callToActionButton.setText(nativeAd.getAdCallToAction());
        List<View> clickable = clickZone == 0
                ? Arrays.asList(titleView, bodyView, mediaView, callToActionButton)
                : Collections.singletonList(callToActionButton);
        nativeAd.registerViewForInteraction(this, clickable);
    }

    /** The ad spans the screen width; this is that width in dp. */
    public int getMyWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }
}
