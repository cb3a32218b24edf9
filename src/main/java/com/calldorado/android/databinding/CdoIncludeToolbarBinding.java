package com.calldorado.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calldorado.android.BR;

/**
 * Binding for R.layout.cdo_include_toolbar, included by the settings screen. Its one variable,
 * includus, is stored and announced to observers (the including binding); no view reads it.
 */
public class CdoIncludeToolbarBinding extends ViewDataBinding {

    private int mIncludus;
    // bit 0x1: includus changed, bit 0x2: full rebind needed
    private long mDirtyFlags = 0xffffffffffffffffL;

    public CdoIncludeToolbarBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The root was found by its layout tag; the tag is cleared as in the settings binding.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        if (BR.includus == variableId) {
            setIncludus((Integer) variable);
            return true;
        }
        return false;
    }

    public void setIncludus(int Includus) {
        this.mIncludus = Includus;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.includus);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
