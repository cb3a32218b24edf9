/*
 * Declares typed handles to the views of the settings layout and the static ways to get a binding
 * for it. Every inflate and bind overload ends in ViewDataBinding's inflateInternal or bind with
 * R.layout.cdo_activity_settings. The overloads that take no component pass
 * DataBindingUtil.getDefaultComponent(). A concrete subclass resolves all handles and passes them
 * once through the protected constructor into final fields. Settings rows and the toolbar are held
 * as nested bindings rather than plain views, so their inner views are reached through those
 * objects.
 */
package com.calldorado.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.calldorado.android.R;

public abstract class CdoActivitySettingsBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout baselayout;
    /**
     * This is a nested binding for a settings row rather than a View, and its inner views are
     * reached through it; the Impl passes null here when the row's view is absent from the mapped
     * tree.
     */
    @NonNull
    public final CdoSettingsItemBinding blocking;
    @NonNull
    public final CdoSettingsSwtichItemBinding completedCalls;
    @NonNull
    public final CdoSettingsSwtichItemBinding darkMode;
    /**
     * This row uses the switch variant without a summary, as do notification and showCallerId,
     * while the other switch rows use CdoSettingsSwtichItemBinding.
     */
    @NonNull
    public final CdoSettingsSwtichItemNoSummaryBinding location;
    @NonNull
    public final CdoSettingsSwtichItemBinding missedCalls;
    @NonNull
    public final CdoSettingsSwtichItemBinding noAnswer;
    @NonNull
    public final CdoSettingsSwtichItemNoSummaryBinding notification;
    @NonNull
    public final CdoSettingsSwtichItemBinding realtimeCallerId;
    @NonNull
    public final ScrollView scrollview;
    @NonNull
    public final CdoSettingsSwtichItemNoSummaryBinding showCallerId;
    @NonNull
    public final AppCompatTextView textviewCategoryAbout;
    @NonNull
    public final AppCompatTextView textviewCategoryAppearance;
    @NonNull
    public final AppCompatTextView textviewCategoryCallerIdSettings;
    @NonNull
    public final AppCompatTextView textviewCategoryExtra;
    @NonNull
    public final AppCompatTextView textviewCategoryOther;
    @NonNull
    public final AppCompatTextView textviewPrefCCPA;
    @NonNull
    public final AppCompatTextView textviewPrefDelete;
    @NonNull
    public final AppCompatTextView textviewPrefLicenses;
    @NonNull
    public final AppCompatTextView textviewPrefPersonalization;
    @NonNull
    public final AppCompatTextView textviewPrefPrivacy;
    @NonNull
    public final AppCompatTextView textviewPrefReport;
    /**
     * Unlike the other rows, this binding is created by mapBindings as an include, and it is the
     * one local field the Impl observes for changes.
     */
    @NonNull
    public final CdoIncludeToolbarBinding toolbar;
    @NonNull
    public final CdoSettingsSwtichItemBinding unknowCaller;
    @NonNull
    public final CdoSettingsItemBinding version;
    /**
     * These are plain separator views, passed in order 1 to 4; the Impl takes them from slots 27,
     * 28, 29 and 26 respectively.
     */
    @NonNull
    public final View viewBreaker1;
    @NonNull
    public final View viewBreaker2;
    @NonNull
    public final View viewBreaker3;
    @NonNull
    public final View viewBreaker4;

    /**
     * The constructor gets every handle already resolved, in field order, and stores each one
     * unchanged. _localFieldCount tells the base class how many observable local fields to track;
     * the Impl passes 1, for the toolbar.
     */
    protected CdoActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ConstraintLayout baselayout
        , CdoSettingsItemBinding blocking
        , CdoSettingsSwtichItemBinding completedCalls
        , CdoSettingsSwtichItemBinding darkMode
        , CdoSettingsSwtichItemNoSummaryBinding location
        , CdoSettingsSwtichItemBinding missedCalls
        , CdoSettingsSwtichItemBinding noAnswer
        , CdoSettingsSwtichItemNoSummaryBinding notification
        , CdoSettingsSwtichItemBinding realtimeCallerId
        , ScrollView scrollview
        , CdoSettingsSwtichItemNoSummaryBinding showCallerId
        , AppCompatTextView textviewCategoryAbout
        , AppCompatTextView textviewCategoryAppearance
        , AppCompatTextView textviewCategoryCallerIdSettings
        , AppCompatTextView textviewCategoryExtra
        , AppCompatTextView textviewCategoryOther
        , AppCompatTextView textviewPrefCCPA
        , AppCompatTextView textviewPrefDelete
        , AppCompatTextView textviewPrefLicenses
        , AppCompatTextView textviewPrefPersonalization
        , AppCompatTextView textviewPrefPrivacy
        , AppCompatTextView textviewPrefReport
        , CdoIncludeToolbarBinding toolbar
        , CdoSettingsSwtichItemBinding unknowCaller
        , CdoSettingsItemBinding version
        , View viewBreaker1
        , View viewBreaker2
        , View viewBreaker3
        , View viewBreaker4
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.baselayout = baselayout;
        this.blocking = blocking;
        this.completedCalls = completedCalls;
        this.darkMode = darkMode;
        this.location = location;
        this.missedCalls = missedCalls;
        this.noAnswer = noAnswer;
        this.notification = notification;
        this.realtimeCallerId = realtimeCallerId;
        this.scrollview = scrollview;
        this.showCallerId = showCallerId;
        this.textviewCategoryAbout = textviewCategoryAbout;
        this.textviewCategoryAppearance = textviewCategoryAppearance;
        this.textviewCategoryCallerIdSettings = textviewCategoryCallerIdSettings;
        this.textviewCategoryExtra = textviewCategoryExtra;
        this.textviewCategoryOther = textviewCategoryOther;
        this.textviewPrefCCPA = textviewPrefCCPA;
        this.textviewPrefDelete = textviewPrefDelete;
        this.textviewPrefLicenses = textviewPrefLicenses;
        this.textviewPrefPersonalization = textviewPrefPersonalization;
        this.textviewPrefPrivacy = textviewPrefPrivacy;
        this.textviewPrefReport = textviewPrefReport;
        this.toolbar = toolbar;
        this.unknowCaller = unknowCaller;
        this.version = version;
        this.viewBreaker1 = viewBreaker1;
        this.viewBreaker2 = viewBreaker2;
        this.viewBreaker3 = viewBreaker3;
        this.viewBreaker4 = viewBreaker4;
    }

    @NonNull
    public static CdoActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // This overload uses the default component, and root and attachToRoot act as in
        // LayoutInflater.inflate: when attachToRoot is true, the inflated layout is added to root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CdoActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the settings layout through DataBindingUtil and returns the
        // binding created for it, typed to this class.
        return ViewDataBinding.<CdoActivitySettingsBinding>inflateInternal(inflater, R.layout.cdo_activity_settings, root, attachToRoot, component);
    }

    @NonNull
    public static CdoActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // This overload inflates with no parent, so the root is not attached, and its XML layout
        // params are not resolved against any container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CdoActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<CdoActivitySettingsBinding>inflateInternal(inflater, R.layout.cdo_activity_settings, null, false, component);
    }

    public static CdoActivitySettingsBinding bind(@NonNull View view) {
        // This binds a view tree that is already inflated from this layout, using the default
        // component, instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static CdoActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
        // The base class bind returns the binding generated for this layout id on view; the cast
        // assumes view is the root of cdo_activity_settings.
        return (CdoActivitySettingsBinding)bind(component, view, R.layout.cdo_activity_settings);
    }
}
