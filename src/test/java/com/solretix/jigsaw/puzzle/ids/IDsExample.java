package com.solretix.jigsaw.puzzle.ids;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, run under Robolectric by the README's example command:
 * mvn test -Dtest=IDsExample [-Dandroid.id=...] [-Dadvertising.id=...] [-Dupgrade.cuid=...]
 */
@RunWith(RobolectricTestRunner.class)
public class IDsExample {
    @Test
    public void run() throws InterruptedException {
        // The host's part: the device's IDs, and the manifest's provider made at process start.
        final Context context = Host.start(System.getProperty("android.id", Host.ANDROID_ID),
                System.getProperty("advertising.id"));

        // The app's part.
        final String upgradeCuid = System.getProperty("upgrade.cuid");
        if (upgradeCuid != null) {
            IDs.instance.setCUID(upgradeCuid);
        }
        IDs.instance.init(context);
        System.out.println("device install ID: " + IDs.instance.getDeviceInstallId());

        final CountDownLatch done = new CountDownLatch(3);
        IDs.instance.getGAIDAsync(gaid -> {
            System.out.println("GAID: " + gaid.first + " (" + gaid.second + ")");
            done.countDown();
        });
        IDs.instance.getCUIDAsync(cuid -> {
            System.out.println("CUID: " + cuid.first.first + " type " + cuid.first.second + " (" + cuid.second + ")");
            done.countDown();
        });
        IDs.instance.getAppInstallIDAsync(aiid -> {
            System.out.println("app install ID: " + aiid.first + " (" + aiid.second + ")");
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
    }
}
