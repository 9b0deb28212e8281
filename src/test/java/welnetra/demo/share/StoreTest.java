/*
 * Checks that the device id is read from ANDROID_ID once and then kept, and checks the store's
 * defaults for missing keys: "0,0,0", false, -1 and -1f. Clearing singletons first gives a store
 * bound to this test's context.
 */
package welnetra.demo.share;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welnetra.demo.share.store.IDComponent;
import welnetra.demo.share.store.SharePreferences;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void deviceIdIsKeptInTheSettings() throws Exception {
        Site.clearSingletons();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        assertEquals("id-1", IDComponent.getDevId(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "id-2");
        // Changing ANDROID_ID after the first read still gives "id-1", so the id is fixed after
        // its first use.
        assertEquals("id-1", IDComponent.getDevId(context));
        SharePreferences store = SharePreferences.getInstance(context);
        assertEquals("0,0,0", store.getValue("missing"));
        assertEquals(false, store.getBoolean("missing"));
        assertEquals(-1, store.getInteger("missing"));
        assertEquals(-1f, store.getFloat("missing"), 0);
    }
}
