package com.calldorado.ui.settings.data_models;

/** The user's call-screen settings: which calls show a screen, and the app's extras. */
public class Setting {
    private final boolean noAnswer;
    private final boolean noAnswerInContacts;
    private final boolean missedCall;
    private final boolean missedCallInContacts;
    private final boolean completedCall;
    private final boolean completedCallInContacts;
    private final boolean unknownCaller;
    private final boolean locationEnabled;
    private final boolean tutorialsEnabled;
    private final boolean notificationsEnabled;

    public Setting(boolean noAnswer, boolean noAnswerInContacts, boolean missedCall, boolean missedCallInContacts,
                   boolean completedCall, boolean completedCallInContacts, boolean unknownCaller,
                   boolean locationEnabled, boolean tutorialsEnabled, boolean notificationsEnabled) {
        this.noAnswer = noAnswer;
        this.noAnswerInContacts = noAnswerInContacts;
        this.missedCall = missedCall;
        this.missedCallInContacts = missedCallInContacts;
        this.completedCall = completedCall;
        this.completedCallInContacts = completedCallInContacts;
        this.unknownCaller = unknownCaller;
        this.locationEnabled = locationEnabled;
        this.tutorialsEnabled = tutorialsEnabled;
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isNoAnswer() {
        return noAnswer;
    }

    public boolean isNoAnswerInContacts() {
        return noAnswerInContacts;
    }

    public boolean isMissedCall() {
        return missedCall;
    }

    public boolean isMissedCallInContacts() {
        return missedCallInContacts;
    }

    public boolean isCompletedCall() {
        return completedCall;
    }

    public boolean isCompletedCallInContacts() {
        return completedCallInContacts;
    }

    public boolean isUnknownCaller() {
        return unknownCaller;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isTutorialsEnabled() {
        return tutorialsEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    @Override
    public String toString() {
        return "Setting{noAnswer=" + noAnswer + ", noAnswerInContacts=" + noAnswerInContacts
                + ", missedCall=" + missedCall + ", missedCallInContacts=" + missedCallInContacts
                + ", completedCall=" + completedCall + ", completedCallInContacts=" + completedCallInContacts
                + ", unknownCaller=" + unknownCaller + ", locationEnabled=" + locationEnabled
                + ", tutorialsEnabled=" + tutorialsEnabled + ", notificationsEnabled=" + notificationsEnabled + "}";
    }
}
