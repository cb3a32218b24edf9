/*
 * Subclasses supply a root view, an icon and the action-tab flag, and may override lifecycle and
 * event hooks that default to doing nothing. The base keeps the context, the aftercall flag, the
 * visible rectangle, a tab tag and a focus listener as state for subclasses. Its helpers reach the
 * CalldoradoApplication singleton for the dark-mode setting, for call data built from the phone
 * number provider and the stored search result, and for aftercall manager actions that apply only
 * while the aftercall is not yet shown.
 */
package com.calldorado.ui.shared_wic_aftercall.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.ads.AppLog;
import app.ads.LocalizedStrings;
import app.ads.PhoneNumberProvider;

import com.calldorado.Calldorado;
import com.calldorado.CalldoradoApplication;
import com.calldorado.search.CallData;
import com.calldorado.search.Search;
import com.calldorado.ui.wic.WicLayoutBase;

// Base class for the feature pages shown in the WIC and aftercall view pager.
@SuppressLint("AndroidLogDetector")
public abstract class CalldoradoFeatureView {


    private static final String TAG = "CalldoradoFeatureView";
    /**
     * Can be replaced through setContext; every helper that reaches the application singleton
     * resolves it from this field.
     */
    protected Context context;
    public boolean isNativeView;
    public Rect visibleRect;
    /**
     * Set through setAftercall; CalendarLauncherViewPage adds FLAG_ACTIVITY_NEW_TASK only while
     * this is false.
     */
    protected boolean isAftercall;
    /**
     * Starts as an empty string, so getTabTag returns an empty string until setTabTag is called.
     */
    private String tabTag = "";


    /**
     * Null until setFocusListener is called; getKeyboard skips the request while it is null.
     */
    protected WicLayoutBase.FocusListener focusListener;

    public CalldoradoFeatureView(Context context) {
        this.context = context;
    }

    protected static View getRootView(Context context, ViewGroup root, LayoutInflater inflater,
                                      int resource, boolean attachToRoot) {
        if (attachToRoot) {
            return inflater.inflate(resource, root, false);
        } else {
            // Hidden placeholder when no view is attached
            FrameLayout container = new FrameLayout(context);
            container.setVisibility(View.GONE);
            return container;
        }
    }

    public void setAftercall(boolean aftercall) {
        isAftercall = aftercall;
        AppLog.log(TAG, " STATE  : " + isAftercall);
    }

    public boolean isDarkMode() {
        // Read from the settings on every call rather than cached, so it reflects the current
        // setting.
        return CalldoradoApplication.getInstance(context).getComponents().getSettings().isDarkModeEnabled();
    }

    public void onDarkModeChanged(boolean darkModeEnabled) {

    }

    public void onResume() {

    }

    /**
     * Launch failures, such as no app handling the intent, become a short toast; a failure while
     * showing the toast is swallowed as well.
     */
    public void startActivity(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception E) {
            try {
                Toast.makeText(context, "No supported app found.", Toast.LENGTH_SHORT).show();
            } catch (Exception F) {
            }
        }
    }

    /**
     * Returns the view shown for this feature's page, or null when there is none.
     */

    public abstract View getRootView();

    /**
     * Defaults to showing every page; subclasses may override it to hide themselves.
     */
    public boolean shouldShow() {
        return true;
    }

    /**
     * Returns the icon the view pager indicator shows for this page.
     */

    public abstract Drawable getIcon();

    public abstract boolean isActionTab();

    public void onSelected() {
    }

    public void onUnselected() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void aftercallDestroyed() {

    }

    public void aftercallPaused() {

    }

    public void update(Search search) {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {

    }

    public void onScrolled() {
    }

    public void setVisibleRect(Rect visibleRect) {
        // All four edges are read for logging before the rectangle is stored, so a null rectangle
        // throws here.
        AppLog.log(TAG, "setVisibleRect: " + visibleRect.top + ", " + visibleRect.left + ", " + visibleRect.bottom + ", " + visibleRect.right);
        this.visibleRect = visibleRect;
    }

    public void setTabTag(String tag) {
        tabTag = tag;
    }

    public String getTabTag() {
        return tabTag;
    }




    public CallData getCallData(Context context) {
        PhoneNumberProvider phoneNumberProvider = CalldoradoApplication.getInstance(context).getPhoneNumberProvider();

        Search search;
        // Falls back to Search.createEmpty when the settings hold no search result, so the fields
        // below are always read from a non-null Search.
        if((search = CalldoradoApplication.getInstance(context).getComponents().getSettings().getSearchResult()) == null){
            Log.d(TAG, "getCallData: search is null, creating empty");
            search = Search.createEmpty();
        }

        // The carrier name falls back to the localized default name when the search has no
        // carrier, and the blocked flag is false when the search has no search data. Both the
        // provider's SIM slot and the search's own SIM slot are passed, and the provider's slot
        // and roaming state also feed the score.
        return new CallData(phoneNumberProvider.getPhoneNumber(), phoneNumberProvider.getCountryCode(),
                search.getScore(phoneNumberProvider.getSimSlot(), phoneNumberProvider.isRoaming()),
                search.getName(), search.isSpam(), search.isPrivate(), phoneNumberProvider.isRoaming(),
                search.getCarrier() == null ? LocalizedStrings.getInstance(context).defaultName : search.getCarrier().getCarrierName(),
                Search.getSearchData(search) == null ? false : Search.getSearchData(search).isBlocked(),
                phoneNumberProvider.getSimSlot(),
                search.getSimSlot(),
                phoneNumberProvider.getCallerId());
    }

    public void setPhoneNumberCallback(Calldorado.OnPhoneReadyCallback callback) {
        CalldoradoApplication.getInstance(context).getPhoneNumberProvider().setCallback(callback);
    }

    public void setFocusListener(WicLayoutBase.FocusListener focusListener) {
        AppLog.log(TAG, "setFocusListener: " + focusListener);
        this.focusListener = focusListener;
    }

    /**
     * Asks the focus listener to take focus; any exception it throws is ignored.
     */
    public void getKeyboard() {
        AppLog.log(TAG, "getKeyboard: " + focusListener);
        if(focusListener != null){
            try {
                focusListener.requestFocus();
            } catch (Exception e) {

            }
        }
    }

    public void hideRevealView(){
        // Does nothing once the aftercall manager reports that the aftercall is shown.
        if (!CalldoradoApplication.getInstance(context).getAftercallManager().isAcShown()) {
            AppLog.log(TAG, "AC not show yet");
            CalldoradoApplication.getInstance(context).getAftercallManager().hideRevealView();
        }
    }

    public void minimizeWic(){
        // Uses the same guard as hideRevealView: while the aftercall is not shown, it calls
        // minimizeOrExpand with true.
        if (!CalldoradoApplication.getInstance(context).getAftercallManager().isAcShown()) {
            AppLog.log(TAG, "AC not show yet");
            CalldoradoApplication.getInstance(context).getAftercallManager().minimizeOrExpand(true);
        }
    }
}
