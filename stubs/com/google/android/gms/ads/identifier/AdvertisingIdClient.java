/*
 * Stand-in for Google Play services' advertising ID service (play-services-ads-identifier's
 * AdvertisingIdClient), which this host can't provide. It holds only the members the SDK calls and
 * reads the ID that the device holds in the secure setting "advertising_id"; with none set it fails
 * as the real client does without Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        final String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        if (id == null) {
            throw new IOException("No advertising ID on this device");
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
