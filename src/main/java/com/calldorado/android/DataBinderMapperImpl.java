package com.calldorado.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calldorado.android.databinding.CdoActivitySettingsBindingImpl;
import com.calldorado.android.databinding.CdoIncludeToolbarBinding;

/**
 * Maps this package's data-binding layouts to their binding classes, in the form data binding
 * generates. A view is accepted only with the root tag its layout was processed with.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_CDOACTIVITYSETTINGS = 1;

  private static final int LAYOUT_CDOINCLUDETOOLBAR = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cdo_activity_settings, LAYOUT_CDOACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cdo_include_toolbar, LAYOUT_CDOINCLUDETOOLBAR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CDOACTIVITYSETTINGS: {
          if ("layout/cdo_activity_settings_0".equals(tag)) {
            return new CdoActivitySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cdo_activity_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CDOINCLUDETOOLBAR: {
          if ("layout/cdo_include_toolbar_0".equals(tag)) {
            return new CdoIncludeToolbarBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for cdo_include_toolbar is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * No layout here has a merge root, so no binding spans several views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/cdo_activity_settings_0".equals(tag)) {
      return R.layout.cdo_activity_settings;
    }
    if ("layout/cdo_include_toolbar_0".equals(tag)) {
      return R.layout.cdo_include_toolbar;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    switch (localId) {
      case BR._all: return "_all";
      case BR.includus: return "includus";
    }
    return null;
  }
}
