package com.calldorado.ui.settings.data_models;

/** Where a settings change came from; 3 is a developer override by intent. */
public class SettingFlag {
    private final int source;

    public SettingFlag(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
