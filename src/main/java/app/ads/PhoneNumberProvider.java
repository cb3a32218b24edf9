package app.ads;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.calldorado.Calldorado;

/**
 * The number of the current call with its SIM slot and caller id, as the call-state side sets
 * them, and the network's country and roaming state from the telephony service.
 */
public class PhoneNumberProvider {
    private final Context context;
    private String phoneNumber;
    private int simSlot = -1;
    private String callerId;
    private Calldorado.OnPhoneReadyCallback callback;

    public PhoneNumberProvider(Context context) {
        this.context = context;
    }

    /** Called by the call-state side when a call's number is known. */
    public void setPhoneNumber(String phoneNumber, int simSlot, String callerId) {
        this.phoneNumber = phoneNumber;
        this.simSlot = simSlot;
        this.callerId = callerId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public String getCallerId() {
        return callerId;
    }

    /** The network's country, as an upper-case ISO code, or "" when unknown. */
    public String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        return iso == null ? "" : iso.toUpperCase(java.util.Locale.ROOT);
    }

    public boolean isRoaming() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }

    public void setCallback(Calldorado.OnPhoneReadyCallback callback) {
        this.callback = callback;
    }
}
