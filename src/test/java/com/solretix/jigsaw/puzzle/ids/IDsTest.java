/*
 * Follows one app through the SDK's states on a device with an advertising ID. Before init, every
 * getter reports NOT_INIT with empty values. Right after init, while the executor is held, they
 * report NOT_GOT. Once the held task is released, the queued callback, a later callback and the
 * synchronous getters all agree on a GAID-typed CUID and a separate app install ID.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Jobs 1, 2, 4, 5 and 7: an app that inits the SDK on a device with an advertising ID. */
@RunWith(RobolectricTestRunner.class)
public class IDsTest {
    @Test
    public void initLoadsEveryIdFromTheProvider() throws Exception {
        final Context context = Host.start(Host.ANDROID_ID, Host.GAID);
        assertEquals(new Pair<>("", IdStatus.NOT_INIT), IDs.instance.getGAID());
        assertEquals(new Pair<>(new Pair<>("", IdType.NULL), IdStatus.NOT_INIT), IDs.instance.getCUID());
        assertEquals(new Pair<>("", IdStatus.NOT_INIT), IDs.instance.getAppInstallID());
        assertEquals("", IDs.instance.getDeviceInstallId());

        // Hold the executor so that the first load can't land before the NOT_GOT checks.
        final CountDownLatch hold = new CountDownLatch(1);
        // This blocking task must be queued before init, so that it occupies the executor ahead of
        // any load init queues.
        IDsProvider.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The device install ID is expected to be set by init itself, since no load can have run
        // while the executor is held.
        IDs.instance.init(context);
        assertEquals("cf95dc53f383f9a836fd749f3ef439cd", IDs.instance.getDeviceInstallId());
        assertEquals(new Pair<>("", IdStatus.NOT_GOT), IDs.instance.getGAID());
        assertEquals(new Pair<>(new Pair<>("", IdType.NULL), IdStatus.NOT_GOT), IDs.instance.getCUID());
        assertEquals(new Pair<>("", IdStatus.NOT_GOT), IDs.instance.getAppInstallID());
        final Host.Result<Pair<Pair<String, IdType>, IdStatus>> queuedCuid = new Host.Result<>();
        // Asked while the load is blocked, this callback is expected to be answered once the load
        // completes, not with the NOT_GOT values.
        IDs.instance.getCUIDAsync(queuedCuid);
        hold.countDown();

        final Pair<Pair<String, IdType>, IdStatus> cuid = new Pair<>(new Pair<>(Host.GAID, IdType.GAID), IdStatus.NOT_ERR);
        assertEquals(cuid, queuedCuid.get());
        final Host.Result<Pair<Pair<String, IdType>, IdStatus>> readyCuid = new Host.Result<>();
        // Asked after the load, the callback gets the same value, so a queued request and a ready
        // one answer alike.
        IDs.instance.getCUIDAsync(readyCuid);
        assertEquals(cuid, readyCuid.get());
        assertEquals(cuid, IDs.instance.getCUID());

        final Host.Result<Pair<String, IdStatus>> gaid = new Host.Result<>();
        IDs.instance.getGAIDAsync(gaid);
        assertEquals(new Pair<>(Host.GAID, IdStatus.NOT_ERR), gaid.get());
        assertEquals(new Pair<>(Host.GAID, IdStatus.NOT_ERR), IDs.instance.getGAID());

        final Host.Result<Pair<String, IdStatus>> appInstallId = new Host.Result<>();
        IDs.instance.getAppInstallIDAsync(appInstallId);
        final String aiid = appInstallId.get().first;
        // Round-tripping through UUID.fromString shows the app install ID is a canonical lowercase
        // UUID string. It must still differ from the GAID, which has the same form.
        assertEquals(aiid, UUID.fromString(aiid).toString());
        assertNotEquals(Host.GAID, aiid);
        assertEquals(new Pair<>(aiid, IdStatus.NOT_ERR), IDs.instance.getAppInstallID());
    }
}
