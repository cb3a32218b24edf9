package com.calldorado.android;

/**
 * Ids of the bindable properties, as data binding generates them: _all stands for the whole
 * binding, includus is the variable of cdo_include_toolbar.
 */
public class BR {
  public static final int _all = 0;

  public static final int includus = 1;
}
