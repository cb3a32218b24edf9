package com.calldorado.ui.aftercall;

/**
 * State of the call screens that the pages steer: whether the after-call screen is shown, whether
 * the in-call overlay (WIC) is minimised and whether its reveal view is hidden. The screens that
 * draw them (not in this code) follow this state.
 */
public class AftercallManager {
    private boolean acShown;
    private boolean wicMinimized;
    private boolean revealViewHidden;

    public boolean isAcShown() {
        return acShown;
    }

    public void setAcShown(boolean acShown) {
        this.acShown = acShown;
    }

    public void hideRevealView() {
        revealViewHidden = true;
    }

    public boolean isRevealViewHidden() {
        return revealViewHidden;
    }

    /** Minimises the overlay when {@code minimize} is true, expands it otherwise. */
    public void minimizeOrExpand(boolean minimize) {
        wicMinimized = minimize;
    }

    public boolean isWicMinimized() {
        return wicMinimized;
    }
}
