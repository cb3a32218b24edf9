package com.calldorado.android.databinding;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding rooted at a CoordinatorLayout; getRoot returns whatever rootLayout currently holds.
 */
public final class CdoActivityWaterfallBinding implements ViewBinding {

  @NonNull
  private CoordinatorLayout rootLayout;

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootLayout;
  }
}
