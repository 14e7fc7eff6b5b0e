/*
 * Sets up a device with IDs but no provider created beforehand, then checks each status that
 * init's empty load leaves, and that asking for the empty GAID later brings in the real one.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A first load that answers empty IDs: here the provider is made only by that load, so it has
 * nothing refreshed yet.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyLoadTest {
    @Test
    public void emptyCuidIsInitErrAndEmptyGaidReloads() throws Exception {
        final Context context = Host.device(Host.ANDROID_ID, Host.GAID);
        IDs.instance.init(context);
        Host.drain();

        final Pair<String, IdType> empty = new Pair<>("", IdType.NULL);
        // Only the synchronous CUID read reports INIT_ERR. The async read of the same empty value
        // reports NOT_ERR.
        assertEquals(new Pair<>(empty, IdStatus.INIT_ERR), IDs.instance.getCUID());
        final Host.Result<Pair<Pair<String, IdType>, IdStatus>> cuid = new Host.Result<>();
        IDs.instance.getCUIDAsync(cuid);
        assertEquals(new Pair<>(empty, IdStatus.NOT_ERR), cuid.get());
        assertEquals(new Pair<>("", IdStatus.NOT_ERR), IDs.instance.getAppInstallID());

        assertEquals(new Pair<>("", IdStatus.NOT_ERR), IDs.instance.getGAID());
        // The read of the empty GAID is expected to have queued a reload. Draining lets it finish,
        // and the CUID then takes the GAID, typed GAID.
        Host.drain();
        assertEquals(new Pair<>(Host.GAID, IdStatus.NOT_ERR), IDs.instance.getGAID());
        assertEquals(new Pair<>(new Pair<>(Host.GAID, IdType.GAID), IdStatus.NOT_ERR), IDs.instance.getCUID());
    }
}
