package com.calldorado.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * View binding of a settings row; bind fails with a ClassCastException unless the view is a
 * LinearLayout.
 */
public final class CdoSettingsSwtichItemBinding extends SettingsRowBinding {

  private CdoSettingsSwtichItemBinding(@NonNull View rootView) {
    super(rootView);
  }

  @NonNull
  public static CdoSettingsSwtichItemBinding bind(@NonNull View rootView) {
    return new CdoSettingsSwtichItemBinding(rootView);
  }
}
