/*
 * Answers whether a package name belongs to one of three fixed lists: blocked apps, caller-id apps
 * and a third group checked by isSmsRobotPackage. Two of the lists are copied into hash sets once,
 * at class load, for constant-time lookup. The third list is scanned directly. Every check is an
 * exact, case-sensitive match, and null is never found.
 */
package app.ads;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockedAppLists {

    private static final List<String> blockedPackages = Arrays.asList("com.sappalodapps.callblocker", "embware.phoneblocker", "com.cia.android", "com.calldorado.cia.glb.android", "com.calldorado.publisher.tr.android",
            "com.ciamedia.findmultieclipse", "com.ciamedia.finddifferences", "com.ciamedia.demo.calldorado", "com.example.speeddialer", "com.calldorado.manhattan");

    private static final List<String> callerIdPackages = Arrays.asList("com.ciamedia.caller.id", "com.adaffix.publisher.tr.android", "com.ciamedia.arayan.cia.engelle", "com.kim.ariyor.arayan.telefon.engelle");

    private static final List<String> smsRobotPackages = Arrays.asList("com.smsrobot.call.blocker.caller.id.callmaster", "com.smsrobot.callu", "com.smsrobot.callrecorder", "com.smsrobot.call.recorder.callsbox");

    private static final Set<String> blockedPackageSet;
    private static final Set<String> callerIdPackageSet;

    static {
        // Static fields initialize in textual order, so both lists already exist when this block
        // copies them; moving the block above the list fields would copy null.
        blockedPackageSet = new HashSet<String>(blockedPackages);
        callerIdPackageSet = new HashSet<String>(callerIdPackages);
    }

    public static boolean isBlocked(String app) {
        return blockedPackageSet.contains(app);
    }

    public static boolean isCallerIdPackage(String app) {
        return callerIdPackageSet.contains(app);
    }

    public static boolean isSmsRobotPackage(String app) {
        // Linear scan of four entries with no set behind it, unlike the two checks above.
        return smsRobotPackages.contains(app);
    }
}
