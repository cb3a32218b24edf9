package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockedAppListsTest {

    @Test
    public void listsMatchExactPackageNames() {
        assertTrue(BlockedAppLists.isBlocked("embware.phoneblocker"));
        assertFalse(BlockedAppLists.isBlocked("com.ciamedia.caller.id"));
        assertTrue(BlockedAppLists.isCallerIdPackage("com.ciamedia.caller.id"));
        assertFalse(BlockedAppLists.isCallerIdPackage("com.ciamedia.caller.ID"));
        assertFalse(BlockedAppLists.isCallerIdPackage(null));
        assertTrue(BlockedAppLists.isSmsRobotPackage("com.smsrobot.callu"));
        assertFalse(BlockedAppLists.isSmsRobotPackage("com.ciamedia.caller.id"));
    }
}
