package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.calldorado.configs.Configs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockWhitelistDbHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BlockWhitelistDbHandler handler;

    @Before
    public void freshDatabase() throws Exception {
        // Both singletons keep the database of an earlier test's application.
        for (Field f : new Field[]{BlockWhitelistDbHandler.class.getDeclaredField("instance"),
                BlockWhitelistDb.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        handler = BlockWhitelistDbHandler.getInstance(app);
    }

    @Test
    public void storeSavesEditsListsAndDeletesStrippedEntries() {
        assertTrue(handler.saveEntry(new WhitelistEntry("+45", "12 34-56", 4, "Ann", false, 1, 7)) > 0);
        assertEquals(-1, handler.saveEntry(new WhitelistEntry("45", "999", 4, "Same slot", false, 1, 7)));
        assertTrue(handler.isDataAlreadyInDb(new WhitelistEntry("45", "123456", 4, null, false, 1, 0)));
        assertTrue(handler.saveEntry(new WhitelistEntry("45", "777", 4, "Bo", true, 2, 1)) > 0);

        assertEquals(1, handler.editEntry("45", "654 321", "Ann B", false, 1, 7));
        List<WhitelistEntry> profile1 = handler.getWhitelistedNumbers(1);
        assertEquals(1, profile1.size());
        assertEquals("654321", profile1.get(0).getPhoneNo());
        assertEquals(4, profile1.get(0).getBlockType());
        assertEquals(-1, handler.editEntry("45", "1", "nobody", false, 1, 99));

        assertEquals(1, handler.deleteEntry(new WhitelistEntry("45", "654321", 0, null, false, 1, 0)));
        assertEquals(1, handler.deleteByProfile(2));
        assertTrue(handler.getWhitelistedNumbers(2).isEmpty());
    }

    @Test
    public void blockDecisionFollowsTheActiveProfile() {
        app.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("activeBlockProfile", 1).commit();
        handler.saveEntry(new WhitelistEntry("45", "11111111", 4, "Blocked", false, 1, 1));
        handler.saveEntry(new WhitelistEntry("45", "22222222", 4, "Friend", true, 1, 2));
        handler.saveEntry(new WhitelistEntry("45", "90", 4, "Prefix", false, 1, 3));
        handler.editEntry("45", "90", "Prefix", true, 1, 3);
        handler.saveEntry(new WhitelistEntry("45", "33333333", 4, "Other profile", false, 2, 4));

        assertTrue(handler.shouldBlockWhitelistNumber(app, "45", "11111111", false));
        assertFalse(handler.shouldBlockWhitelistNumber(app, "45", "22222222", true));
        assertTrue(handler.shouldBlockWhitelistNumber(app, "45", "33333333", true));
        assertTrue(handler.shouldBlockWhitelistNumber(app, "45", "90 12 34 56", false));
        assertFalse(handler.shouldBlockWhitelistNumber(app, "45", "91 12 34 56", false));
        assertFalse(handler.shouldBlockWhitelistNumber(app, "45", "33333333", false));
    }
}
