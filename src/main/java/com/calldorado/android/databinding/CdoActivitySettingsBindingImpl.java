/*
 * Implements the settings binding. It maps the inflated tree into a 30-slot array, passes those
 * entries to the parent constructor, and fills eleven text views with strings from
 * LocalizedStrings. Pending work is tracked in mDirtyFlags under synchronized(this). invalidateAll
 * sets the full-rebind bit and schedules a rebind, and onChangeToolbar marks toolbar changes.
 * executeBindings takes and clears the flags, writes texts only when the full-rebind bit was set,
 * and then runs the toolbar's own pending bindings. Because the toolbar is a contained binding,
 * invalidation, pending checks and the lifecycle owner are forwarded to it.
 */
package com.calldorado.android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ads.LocalizedStrings;

import com.calldorado.android.BR;
import com.calldorado.android.R;

public class CdoActivitySettingsBindingImpl extends CdoActivitySettingsBinding  {

    /**
     * This holds the layouts included by tag: the root in slot 0 contains one include,
     * cdo_include_toolbar, whose binding lands in slot 24.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * This maps views found by android:id rather than by binding tag to their slot. Slots 13 to 23
     * hold the settings rows, 25 holds the scroll view, and 26 to 29 hold the separators.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 30 is the total slot count and must match the size that mapBindings allocates.
        sIncludes = new ViewDataBinding.IncludedLayouts(30);
        sIncludes.setIncludes(0, 
            new String[] {"cdo_include_toolbar"},
            new int[] {24},
            new int[] {R.layout.cdo_include_toolbar});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.darkMode, 13);
        sViewsWithIds.put(R.id.missed_calls, 14);
        sViewsWithIds.put(R.id.completed_calls, 15);
        sViewsWithIds.put(R.id.noAnswer, 16);
        sViewsWithIds.put(R.id.unknow_caller, 17);
        sViewsWithIds.put(R.id.realtime_caller_id, 18);
        sViewsWithIds.put(R.id.show_caller_id, 19);
        sViewsWithIds.put(R.id.location, 20);
        sViewsWithIds.put(R.id.notification, 21);
        sViewsWithIds.put(R.id.blocking, 22);
        sViewsWithIds.put(R.id.version, 23);
        sViewsWithIds.put(R.id.scrollview, 25);
        sViewsWithIds.put(R.id.view_breaker4, 26);
        sViewsWithIds.put(R.id.view_breaker1, 27);
        sViewsWithIds.put(R.id.view_breaker2, 28);
        sViewsWithIds.put(R.id.view_breaker3, 29);
    }
    // views
    @NonNull
    private final LinearLayout mboundView1;
    // bit 0x1: toolbar changed, bit 0x2: full rebind needed
    private long mDirtyFlags = 0xffffffffffffffffL;

    public CdoActivitySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and places each tagged view, id'd view and included binding at
        // its index in the returned array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
    }
    /**
     * Row slots are wrapped with their own bind only when non-null, so a missing row gives a null
     * nested binding. Tagged text views sit in slots 2 to 12, not in field order:
     * textviewCategoryAbout comes from slot 8, while the other category headers take slots 2 to 5.
     */
    private CdoActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (bindings[22] != null) ? com.calldorado.android.databinding.CdoSettingsItemBinding.bind((android.view.View) bindings[22]) : null
            , (bindings[15] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[15]) : null
            , (bindings[13] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[13]) : null
            , (bindings[20] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemNoSummaryBinding.bind((android.view.View) bindings[20]) : null
            , (bindings[14] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[14]) : null
            , (bindings[16] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[16]) : null
            , (bindings[21] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemNoSummaryBinding.bind((android.view.View) bindings[21]) : null
            , (bindings[18] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[18]) : null
            , (android.widget.ScrollView) bindings[25]
            , (bindings[19] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemNoSummaryBinding.bind((android.view.View) bindings[19]) : null
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (com.calldorado.android.databinding.CdoIncludeToolbarBinding) bindings[24]
            , (bindings[17] != null) ? com.calldorado.android.databinding.CdoSettingsSwtichItemBinding.bind((android.view.View) bindings[17]) : null
            , (bindings[23] != null) ? com.calldorado.android.databinding.CdoSettingsItemBinding.bind((android.view.View) bindings[23]) : null
            , (android.view.View) bindings[27]
            , (android.view.View) bindings[28]
            , (android.view.View) bindings[29]
            , (android.view.View) bindings[26]
            );
        // These lines clear the binding tags the views carried in the layout, now that mapBindings
        // has located them.
        this.baselayout.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.textviewCategoryAbout.setTag(null);
        this.textviewCategoryAppearance.setTag(null);
        this.textviewCategoryCallerIdSettings.setTag(null);
        this.textviewCategoryExtra.setTag(null);
        this.textviewCategoryOther.setTag(null);
        this.textviewPrefCCPA.setTag(null);
        this.textviewPrefDelete.setTag(null);
        this.textviewPrefLicenses.setTag(null);
        this.textviewPrefPersonalization.setTag(null);
        this.textviewPrefPrivacy.setTag(null);
        this.textviewPrefReport.setTag(null);
        // This makes this binding the toolbar's container, so a rebind the toolbar requests is
        // scheduled through this binding.
        setContainedBinding(this.toolbar);
        // This stores the binding on the root view, so a later bind on the same root returns this
        // instance.
        setRootTag(root);
        // Startup sets the full-rebind bit, so the first executeBindings writes every text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The flags are assigned, not OR-ed: a pending 0x1 toolbar bit is dropped because
                // 0x2 already leads to a full pass, which also executes the toolbar.
                mDirtyFlags = 0x2L;
        }
        toolbar.invalidateAll();
        requestRebind();
    }

    /**
     * The method returns true when any local dirty bit is set or when the toolbar reports pending
     * work of its own.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables are handled here: variableId and variable are ignored, and true is returned
        // for every id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The toolbar gets the same owner, so both bindings observe under one lifecycle.
        toolbar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the toolbar, the only field counted in the constructor; any other id
        // returns false, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeToolbar((com.calldorado.android.databinding.CdoIncludeToolbarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeToolbar(com.calldorado.android.databinding.CdoIncludeToolbarBinding Toolbar, int fieldId) {
        // Only a BR._all change on the toolbar sets bit 0x1 and returns true; a single-property id
        // returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags under the lock means a change that arrives during this
        // pass sets bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String textCategoryOther = null;
        java.lang.String textCategoryAppearance = null;
        java.lang.String textPrefDelete = null;
        java.lang.String textPrefLicenses = null;
        java.lang.String textPrefCCPA = null;
        java.lang.String textPrefPersonalization = null;
        java.lang.String textPrefPrivacy = null;
        java.lang.String textPrefReport = null;
        java.lang.String textCategoryExtra = null;
        java.lang.String textCategoryAbout = null;
        java.lang.String textCategoryCallerIdSettings = null;

        // Strings are looked up only on a full rebind. With dirtyFlags 0x1, a toolbar-only change,
        // both blocks are skipped and only the toolbar is executed below.
        if ((dirtyFlags & 0x2L) != 0) {
                textCategoryOther = LocalizedStrings.getInstance(getRoot().getContext()).categoryOther;
                textPrefPersonalization = LocalizedStrings.getInstance(getRoot().getContext()).prefPersonalization;
                textPrefCCPA = LocalizedStrings.getInstance(getRoot().getContext()).prefCcpa;
                textCategoryCallerIdSettings = LocalizedStrings.getInstance(getRoot().getContext()).categoryCallerIdSettings;
                textCategoryAbout = LocalizedStrings.getInstance(getRoot().getContext()).categoryAbout;
                textPrefReport = LocalizedStrings.getInstance(getRoot().getContext()).prefReport;
                textPrefLicenses = LocalizedStrings.getInstance(getRoot().getContext()).prefLicenses;
                textPrefDelete = LocalizedStrings.getInstance(getRoot().getContext()).prefDelete;
                textPrefPrivacy = LocalizedStrings.getInstance(getRoot().getContext()).prefPrivacy;
                textCategoryExtra = LocalizedStrings.getInstance(getRoot().getContext()).categoryExtra;
                textCategoryAppearance = LocalizedStrings.getInstance(getRoot().getContext()).categoryAppearance;
        }
        if ((dirtyFlags & 0x2L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewCategoryAbout, textCategoryAbout);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewCategoryAppearance, textCategoryAppearance);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewCategoryCallerIdSettings, textCategoryCallerIdSettings);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewCategoryExtra, textCategoryExtra);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewCategoryOther, textCategoryOther);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefCCPA, textPrefCCPA);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefDelete, textPrefDelete);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefLicenses, textPrefLicenses);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefPersonalization, textPrefPersonalization);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefPrivacy, textPrefPrivacy);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textviewPrefReport, textPrefReport);
            // The toolbar value is set in the same full-rebind pass as the texts and not on
            // toolbar-only changes.
            this.toolbar.setIncludus(1);
        }
        // This runs whatever the flags are, so toolbar changes marked by bit 0x1 are bound even
        // when this binding's texts are unchanged.
        executeBindingsOn(toolbar);
    }
}
