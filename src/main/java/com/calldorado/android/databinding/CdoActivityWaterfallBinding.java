/*
 * Wraps the waterfall layout's root for view binding; rootLayout is set only by inflate, and
 * getRoot returns that stored view.
 */
package com.calldorado.android.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.calldorado.android.R;

public final class CdoActivityWaterfallBinding implements ViewBinding {

  @NonNull
  private CoordinatorLayout rootLayout;

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates R.layout.cdo_activity_waterfall with no parent; its root becomes rootLayout.
   */
  @NonNull
  public static CdoActivityWaterfallBinding inflate(@NonNull LayoutInflater inflater) {
    CdoActivityWaterfallBinding binding = new CdoActivityWaterfallBinding();
    // With a null parent and attachToRoot false, the inflated root itself is returned, and the
    // cast needs that root to be a CoordinatorLayout.
    binding.rootLayout = (CoordinatorLayout) inflater.inflate(R.layout.cdo_activity_waterfall, null, false);
    return binding;
  }
}
