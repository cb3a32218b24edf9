package com.calldorado.search;

/** What the call screen pages show about the current call: the number, the caller and the SIM. */
public class CallData {
    public final String phoneNumber;
    public final String countryCode;
    public final int score;
    public final String name;
    public final boolean spam;
    public final boolean isPrivate;
    public final boolean roaming;
    public final String carrierName;
    public final boolean blocked;
    public final int simSlot;
    public final int searchSimSlot;
    public final String callerId;

    public CallData(String phoneNumber, String countryCode, int score, String name, boolean spam, boolean isPrivate,
                    boolean roaming, String carrierName, boolean blocked, int simSlot, int searchSimSlot, String callerId) {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.score = score;
        this.name = name;
        this.spam = spam;
        this.isPrivate = isPrivate;
        this.roaming = roaming;
        this.carrierName = carrierName;
        this.blocked = blocked;
        this.simSlot = simSlot;
        this.searchSimSlot = searchSimSlot;
        this.callerId = callerId;
    }
}
