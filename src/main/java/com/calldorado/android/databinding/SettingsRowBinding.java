package com.calldorado.android.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * What the three settings row view bindings share: the row (a LinearLayout in
 * cdo_activity_settings) is their root.
 */
abstract class SettingsRowBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  SettingsRowBinding(@NonNull View rootView) {
    this.rootView = (LinearLayout) rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
