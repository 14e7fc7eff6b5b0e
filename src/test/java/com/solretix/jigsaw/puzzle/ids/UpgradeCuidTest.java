/*
 * Checks that a CUID given to setCUID before init, with init chained on what setCUID returns, wins
 * over the device's GAID and comes back typed UUID.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: an upgrade CUID given before init becomes the CUID, typed UUID. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCuidTest {
    @Test
    public void upgradeCuidReplacesTheGaidAsCuid() throws Exception {
        final Context context = Host.start(Host.ANDROID_ID, Host.GAID);
        // setCUID has to come before init; EnableGaidTest shows that a later call is not sent with
        // the load.
        IDs.instance.setCUID("user-42").init(context);

        final Host.Result<Pair<Pair<String, IdType>, IdStatus>> cuid = new Host.Result<>();
        IDs.instance.getCUIDAsync(cuid);
        assertEquals(new Pair<>(new Pair<>("user-42", IdType.UUID), IdStatus.NOT_ERR), cuid.get());
    }
}
