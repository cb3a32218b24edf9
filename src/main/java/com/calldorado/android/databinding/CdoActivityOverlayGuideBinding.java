package com.calldorado.android.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding rooted at a ConstraintLayout; getRoot returns whatever rootLayout currently holds.
 */
public final class CdoActivityOverlayGuideBinding implements ViewBinding {

  @NonNull
  private ConstraintLayout rootLayout;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }
}
