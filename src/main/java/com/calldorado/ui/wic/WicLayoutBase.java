package com.calldorado.ui.wic;

/** The in-call overlay's layout; its pages ask it for keyboard focus through a FocusListener. */
public class WicLayoutBase {
    public interface FocusListener {
        void requestFocus();
    }
}
