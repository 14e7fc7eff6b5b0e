package com.solretix.jigsaw.puzzle.ids;

import android.content.Context;
import android.provider.Settings;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, which Android does and Robolectric does not: the device's IDs, and the
 * manifest's provider made at process start.
 */
final class Host {
    static final String ANDROID_ID = "9774d56d682e549c";
    static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private Host() {
    }

    /** Sets the device's ANDROID_ID and, unless null, the advertising ID the stand-in reads. */
    static Context device(String androidId, String advertisingId) {
        final Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        if (advertisingId != null) {
            Settings.Secure.putString(context.getContentResolver(), "advertising_id", advertisingId);
        }
        return context;
    }

    /** The device, then IDsProvider made as Android makes it at process start. */
    static Context start(String androidId, String advertisingId) {
        final Context context = device(androidId, advertisingId);
        Robolectric.buildContentProvider(IDsProvider.class).create();
        return context;
    }

    /** Waits until the provider's executor has run everything queued so far. */
    static void drain() throws Exception {
        IDsProvider.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** A callback whose result a test waits for. */
    static final class Result<T> implements IdCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private T value;

        @Override
        public void onComplete(T param) {
            value = param;
            done.countDown();
        }

        T get() throws InterruptedException {
            Assert.assertTrue("no result", done.await(10, TimeUnit.SECONDS));
            return value;
        }
    }
}
