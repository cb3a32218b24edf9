/*
 * Builds a native ad view in code and fills it from a loaded NativeAd. initViews stacks an "Ad"
 * label and a headline at the top, a full-width call-to-action button at the bottom and a media
 * view between them. All of this goes inside the inherited nativeAdView, whose height comes from
 * the ad size string. populateAd then registers the headline, button and media views with
 * nativeAdView and hands it the ad, so it relies on the fields initViews sets and must run after
 * it.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.ad.providers.dfp.SingleLineTextView;
import com.calldorado.android.R;
import com.calldorado.util.CustomizationUtil;
import com.calldorado.util.ViewUtil;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdLayout extends BaseNativeAdLayout {

    private static final String TAG = "rtJ";

    /**
     * Size name given at construction; when it is null or empty, initViews falls back to a 250 dp
     * height.
     */
    private String adSize;

    /**
     * These three views are created in initViews and registered in populateAd as the ad's
     * headline, call-to-action and media asset views.
     */
    private SingleLineTextView headlineView;
    private Button callToActionButton;
    private MediaView mediaView;

    public NativeAdLayout(Context context, String adSize) {
        super(context);
        this.adSize = adSize;
        AppLog.debug(TAG, "adSize = " + adSize);
    }


    @Override
    protected void initViews(){
        AppLog.debug(TAG, "initViews()");
        RelativeLayout rootLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpouter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpouter.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(lpouter);
        rootLayout.setBackgroundColor(Color.parseColor("#F5F4F4"));

        // Each initViews call creates a fresh nativeAdView, and populateAd registers assets on the
        // latest one.
        nativeAdView = new NativeAdView(context);

        // Example: a null or empty adSize keeps 250, which is converted to pixels for the screen
        // density below; otherwise the dp height is taken from the size string.
        int adSizeAsInt = 250;
        if(adSize != null && !adSize.isEmpty()) {
            adSizeAsInt = AdSizeUtil.getHeightDp(adSize);
        }
        ViewGroup.LayoutParams nativeAdLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                CustomizationUtil.convertDpToPixel(adSizeAsInt, context));
        nativeAdView.setLayoutParams(nativeAdLp);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the label and headline row to the top of the root layout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout adlabelAndTitleLayout = new RelativeLayout(context);
        adlabelAndTitleLayout.setLayoutParams(layoutParams);
        adlabelAndTitleLayout.setPadding(CustomizationUtil.convertDpToPixel(8, context),0,CustomizationUtil.convertDpToPixel(8, context),0);
        // Ids must exist before the media container's BELOW and ABOVE rules read them through
        // getId; without them those rules cannot position the media area.
        ViewUtil.setId(adlabelAndTitleLayout);

        TextView adLabelTextView = new TextView(context);
        ViewUtil.setId(adLabelTextView);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        adLabelTextView.setLayoutParams(lp);
        adLabelTextView.setText("Ad");
        adLabelTextView.setTextColor(Color.parseColor("#44444f"));
        adLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        adlabelAndTitleLayout.addView(adLabelTextView);

        RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centers the headline across the row while the label stays at the left edge of the same
        // row.
        layoutParamsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);

        headlineView = new SingleLineTextView(context);
        ViewUtil.setId(headlineView);

        if (headlineView != null) {
            ((TextView) headlineView).setGravity(Gravity.CENTER_HORIZONTAL);
            headlineView.setLayoutParams(layoutParamsTitle);
            ((TextView) headlineView).setTextColor(Color.parseColor("#44444f"));
            ((TextView) headlineView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ((TextView) headlineView).setTypeface(null, Typeface.BOLD);
            ((TextView) headlineView).setSingleLine(true);

            adlabelAndTitleLayout.addView(headlineView);
        }

        rootLayout.addView(adlabelAndTitleLayout);

        LinearLayout buttonOuterlayout = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParamsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the button row to the bottom, so the media area fills the space left between the
        // two rows.
        layoutParamsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonOuterlayout.setLayoutParams(layoutParamsButton);
        ViewUtil.setId(buttonOuterlayout);
        buttonOuterlayout.setGravity(Gravity.CENTER_VERTICAL);
        // The 34 dp side padding narrows the full-width button inside its white strip.
        buttonOuterlayout.setPadding(CustomizationUtil.convertDpToPixel(34, context),CustomizationUtil.convertDpToPixel(4,context),
                CustomizationUtil.convertDpToPixel(34, context),CustomizationUtil.convertDpToPixel(4,context));
        buttonOuterlayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonOuterlayout.setBackgroundColor(Color.WHITE);

        callToActionButton = new Button(context);
        // Full width and 28 dp tall; these params take effect when the button is added to its row
        // below.
        RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                CustomizationUtil.convertDpToPixel(28, context));

        callToActionButton.setGravity(Gravity.CENTER);
        callToActionButton.setTextSize(12);
        callToActionButton.setTypeface(null, Typeface.BOLD);
        callToActionButton.setPadding(CustomizationUtil.convertDpToPixel(5, context),CustomizationUtil.convertDpToPixel(5, context),
                CustomizationUtil.convertDpToPixel(5, context),CustomizationUtil.convertDpToPixel(5, context));
        callToActionButton.setTextColor(Color.WHITE);
        // The button label comes from the shared localized strings rather than a fixed text.
        callToActionButton.setText(LocalizedStrings.getInstance(context).callToActionText);
        callToActionButton.setLines(1);
        callToActionButton.setBackgroundResource(R.drawable.cdo_button_round);

        buttonOuterlayout.addView(callToActionButton,lpButton);
        rootLayout.addView(buttonOuterlayout);


        // Set to match the parent, but the BELOW and ABOVE rules confine it to the band between
        // the title row and the button row.
        RelativeLayout.LayoutParams mediaOuterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mediaOuterParams.addRule(RelativeLayout.BELOW, adlabelAndTitleLayout.getId());
        mediaOuterParams.addRule(RelativeLayout.ABOVE, buttonOuterlayout.getId());

        LinearLayout mediaviewOuterLayout = new LinearLayout(context);
        mediaviewOuterLayout.setGravity(Gravity.CENTER);

        mediaviewOuterLayout.setBackgroundColor(Color.parseColor("#F5F4F4"));
        mediaviewOuterLayout.setLayoutParams(mediaOuterParams);

        mediaView = new MediaView(context);
        LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mediaViewLayoutParams.gravity = Gravity.CENTER;
        mediaView.setLayoutParams(mediaViewLayoutParams);
        mediaView.setBackgroundColor(Color.parseColor("#F5F4F4"));

        mediaviewOuterLayout.addView(mediaView);
        ViewUtil.setId(mediaView);

        rootLayout.addView(mediaviewOuterLayout);


        nativeAdView.addView(rootLayout);
    }

    @Override
    protected void populateAd(NativeAd ad){
        AppLog.debug(TAG, "populateAd  headline = " + ad.getHeadline() + ",    body = " + ad.getBody());

        // Registering the asset views lets the ad SDK tie clicks and impressions to them. These
        // fields stay null until initViews has run.
        nativeAdView.setHeadlineView(headlineView);
        nativeAdView.setCallToActionView(callToActionButton);
        nativeAdView.setMediaView(mediaView);

        String headline = ad.getHeadline();
        // Long headlines are cut to suit the single-line title: a 40-character headline becomes
        // its first 30 characters plus "..", 32 in total. A null headline passes through
        // unchanged.
        if (headline != null && headline.length() > 30) {
            headline =  headline.substring(0, 30) + "..";
        }

        ((TextView) nativeAdView.getHeadlineView()).setText(headline);

        // Comes after the asset views are registered and filled, so the SDK binds the ad to views
        // that already hold its content; invalidate then asks for a redraw.
        nativeAdView.setNativeAd(ad);
        nativeAdView.invalidate();
    }
}
