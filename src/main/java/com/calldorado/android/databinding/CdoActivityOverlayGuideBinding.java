/*
 * Wraps the overlay guide layout's root for view binding; rootLayout is set only by inflate, and
 * getRoot returns that stored view.
 */
package com.calldorado.android.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calldorado.android.R;

public final class CdoActivityOverlayGuideBinding implements ViewBinding {

  @NonNull
  private ConstraintLayout rootLayout;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates R.layout.cdo_activity_overlay_guide with no parent; its root becomes rootLayout.
   */
  @NonNull
  public static CdoActivityOverlayGuideBinding inflate(@NonNull LayoutInflater inflater) {
    CdoActivityOverlayGuideBinding binding = new CdoActivityOverlayGuideBinding();
    // With a null parent and attachToRoot false, the inflated root itself is returned, and the
    // cast needs that root to be a ConstraintLayout.
    binding.rootLayout = (ConstraintLayout) inflater.inflate(R.layout.cdo_activity_overlay_guide, null, false);
    return binding;
  }
}
