/*
 * Disables the GAID through the meta-data key made of the package name plus ".disableGaid", then
 * checks three things. The CUID falls back to a UUID-typed value, no GAID is served, and
 * enableGaid later loads the GAID without changing the CUID already handed out.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3, 5 and 6: an app whose meta-data disables the GAID, then enables it. */
@RunWith(RobolectricTestRunner.class)
public class EnableGaidTest {
    @Test
    public void enableGaidOverridesDisableGaid() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Bundle metaData = new Bundle();
        metaData.putBoolean(app.getPackageName() + ".disableGaid", true);
        app.getApplicationInfo().metaData = metaData;
        final Context context = Host.start(Host.ANDROID_ID, Host.GAID);
        IDs.instance.init(context);

        final Host.Result<Pair<Pair<String, IdType>, IdStatus>> cuid = new Host.Result<>();
        IDs.instance.getCUIDAsync(cuid);
        assertEquals(IdType.UUID, cuid.get().first.second);
        assertEquals(new Pair<>("", IdStatus.NOT_ERR), IDs.instance.getGAID());
        Host.drain();
        // Draining changes nothing here, because with the GAID disabled the load leaves it empty.
        assertEquals(new Pair<>("", IdStatus.NOT_ERR), IDs.instance.getGAID());

        // Set after init, an upgrade CUID is not sent with the reload.
        IDs.instance.setCUID("too-late");
        IDs.instance.enableGaid();
        Host.drain();
        assertEquals(new Pair<>(Host.GAID, IdStatus.NOT_ERR), IDs.instance.getGAID());
        // The CUID stays the UUID handed out first. Neither the late setCUID nor the GAID that is
        // now present replaces it.
        assertEquals(cuid.get().first, IDs.instance.getCUID().first);
    }
}
