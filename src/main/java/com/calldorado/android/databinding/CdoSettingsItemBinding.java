package com.calldorado.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * View binding of a settings row; bind fails with a ClassCastException unless the view is a
 * LinearLayout.
 */
public final class CdoSettingsItemBinding extends SettingsRowBinding {

  private CdoSettingsItemBinding(@NonNull View rootView) {
    super(rootView);
  }

  @NonNull
  public static CdoSettingsItemBinding bind(@NonNull View rootView) {
    return new CdoSettingsItemBinding(rootView);
  }
}
