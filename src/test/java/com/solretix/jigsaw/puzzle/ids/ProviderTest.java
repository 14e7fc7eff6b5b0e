/*
 * Talks to IDsProvider directly, through ContentResolver.call and through its static loadIds. The
 * first test recreates the provider twice to show three things: saved IDs survive, a CUID passed
 * in the call extras replaces the saved one, and an unknown method returns null. The second feeds
 * loadIds upgrade CUIDs that must be refused, which fall back to the GAID, and two that must be
 * kept.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Jobs 4, 7 and 8: IDsProvider as the shared ID store, and which ids it takes as valid. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private static Bundle get(Context context, Bundle extras) {
        return context.getContentResolver().call(IDsProvider.getUri(context), "m_get", null, extras);
    }

    @Test
    public void providerKeepsItsIdsAcrossRestartsAndTakesCuidFromExtras() throws Exception {
        // With this advertising ID the provider is expected to report an empty GAID and a
        // generated CUID typed UUID.
        final Context context = Host.start(Host.ANDROID_ID, "00000000-0000-0000-0000-000000000000");
        Host.drain();
        final Bundle first = get(context, null);
        assertEquals("", first.getString("gaid"));
        assertEquals("UUID", first.getString("cuid_t"));
        final String cuid = first.getString("cuid");
        final String appInstallId = first.getString("app_install_id");
        assertEquals(cuid, UUID.fromString(cuid).toString());
        assertEquals(appInstallId, UUID.fromString(appInstallId).toString());

        // A restart serves the saved IDs at once, and its refresh keeps the valid CUID.
        Robolectric.buildContentProvider(IDsProvider.class).create();
        assertEquals(cuid, get(context, null).getString("cuid"));
        Host.drain();
        final Bundle restarted = get(context, null);
        assertEquals(cuid, restarted.getString("cuid"));
        assertEquals("UUID", restarted.getString("cuid_t"));
        assertEquals(appInstallId, restarted.getString("app_install_id"));

        final Bundle extras = new Bundle();
        extras.putString("cuid", "user-42");
        // A cuid extra on m_get becomes the CUID in that very reply, and the next recreation reads
        // it back, still typed UUID.
        assertEquals("user-42", get(context, extras).getString("cuid"));
        Robolectric.buildContentProvider(IDsProvider.class).create();
        final Bundle saved = get(context, null);
        assertEquals("user-42", saved.getString("cuid"));
        assertEquals("UUID", saved.getString("cuid_t"));

        // Any method name other than m_get yields a null bundle.
        assertNull(context.getContentResolver().call(IDsProvider.getUri(context), "m_other", null, null));
    }

    @Test
    public void onlyValidUpgradeCuidsAreSent() throws Exception {
        final Context context = Host.start(Host.ANDROID_ID, Host.GAID);
        Host.drain();
        // Each value here is expected to be refused as an upgrade CUID, so the CUID falls back to
        // the GAID. The assertion message prints the value that failed.
        final String[] invalid = {null, "", "NULL", "Others", "unknown", "NONE", "0",
                "00000000-0000-0000-0000-000000000000", "0-00-0-0-0-000"};
        for (final String id : invalid) {
            assertEquals(id, Host.GAID, load(context, id));
        }
        // Zeros split into seven groups are kept, while the five-group and six-group forms above
        // are refused. A change to the validity rule has to keep both sides of this.
        assertEquals("0-0-0-0-0-0-0", load(context, "0-0-0-0-0-0-0"));
        assertEquals("user-42", load(context, "user-42"));
    }

    private static String load(Context context, String upgradeCuid) throws InterruptedException {
        final Host.Result<Pair<String, IdType>> cuid = new Host.Result<>();
        // loadIds answers through three callbacks. Only the CUID callback is awaited; the GAID and
        // app install ID callbacks are ignored.
        IDsProvider.loadIds(context, upgradeCuid, gaid -> { }, cuid, appInstallId -> { });
        return cuid.get().first;
    }
}
