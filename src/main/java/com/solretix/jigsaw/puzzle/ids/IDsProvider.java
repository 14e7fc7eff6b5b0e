/*
 * ContentProvider that exposes no table and is used only through call(), as a per-package store
 * for identifiers kept in SharedPreferences. onCreate loads the stored values and schedules
 * refreshIds on the shared single-thread executor. refreshIds fetches the advertising ID, derives
 * a CUID from it or from a random UUID, creates the app install id once, and writes the values
 * back. Clients use the static helpers. loadIds calls M_GET through the ContentResolver with
 * retries and passes the three values to callbacks. enableGaid calls M_ENABLE_GAID, which clears
 * the disable flag and refreshes. The instance fields are guarded by lock, which refreshIds and
 * call share.
 */
package com.solretix.jigsaw.puzzle.ids;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IDsProvider extends ContentProvider {
    // There is no content
    @Override
    public Cursor query(@NonNull Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Method names accepted by call(): M_GET returns every id, and M_ENABLE_GAID lifts the GAID
     * opt-out and refreshes.
     */
    private static final String M_GET = "m_get";
    static final String M_ENABLE_GAID = "m_enable_gaid";

    /**
     * These names serve both as Bundle keys in call() replies and as SharedPreferences keys.
     */
    static final String CUID = "cuid";
    private static final String CUID_T = "cuid_t";
    static final String GAID = "gaid";
    private static final String APP_INSTALL_ID = "app_install_id";

    @NonNull
    private static Bundle callWithRetry(@NonNull final Context context, @NonNull final String method, final Bundle extras) {
        final Uri uri = getUri(context);
        Bundle result = null;
        try {
            for (int i = 0; i < 3; ++i) {
                result = context.getContentResolver().call(uri, method, null, extras);
                if (result == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            if (result == null) {
                result = context.getContentResolver().call(uri, method, null, extras);
            }
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignore) {
        }
        if (result == null) result = new Bundle();
        return result;
    }

    private static Uri cachedUri;

    @NonNull
    public static Uri getUri(@NonNull Context context) {
        // Cached from the first context seen. The authority is the package name plus
        // ".IDsProvider".
        if (cachedUri != null) {
            return cachedUri;
        } else {
            return cachedUri = Uri.parse("content://" + context.getPackageName() + ".IDsProvider");
        }
    }

    private static Boolean gaidDisabled;

    public static boolean isGaidDisabled(@NonNull Context context) {
        // The first result is cached for the process. It reads the boolean meta-data
        // "<package>.disableGaid". With no meta-data bundle, the NullPointerException is caught as
        // a RuntimeException and the value defaults to false.
        if (gaidDisabled != null) {
            return gaidDisabled;
        } else {
            try {
                final ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                gaidDisabled = info.metaData.getBoolean(context.getPackageName() + ".disableGaid");
            } catch (final PackageManager.NameNotFoundException | RuntimeException e) {
                e.printStackTrace();
            }
            if (gaidDisabled == null) {
                gaidDisabled = false;
            }
            return gaidDisabled;
        }
    }

    @NonNull
    private static String fetchGaid(@NonNull Context context) {
        String result;
        if (isGaidDisabled(context)) {
            result = "";
        } else {
            try {
                // This is a blocking call that must stay off the main thread; it runs here on the
                // executor. Any Throwable, including a missing Play services library, gives "".
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                final String id = info.getId();
                result = id != null ? id : "";
            } catch (Throwable ex) {
                result = "";
            }
        }
        return result;
    }

    public static void enableGaid(@NonNull final Context context) {
        // The returned Bundle is ignored; the request only triggers the provider's refresh.
        callWithRetry(context, IDsProvider.M_ENABLE_GAID, null);
    }

    private SharedPreferences prefs;

    @NonNull
    private SharedPreferences getPrefs(@NonNull Context context) {
        // Private preferences file named "<package>.IDs", cached on this provider instance.
        if (prefs != null) {
            return prefs;
        } else {
            return prefs = context.getSharedPreferences(
                    context.getPackageName() + ".IDs", Context.MODE_PRIVATE);
        }
    }

    private static final Pair<String, String> zeroPatternParts = new Pair<>("0+", "-0+");
    /**
     * Placeholder values rejected case-insensitively; for example, "NULL" and "Unknown" are both
     * invalid.
     */
    private static final List<String> invalidIds = Collections.unmodifiableList(
            Arrays.asList("", "null", "others", "unknown", "none")
    );

    private static boolean isValidId(final String id) {
        // Check invalid id constants
        if (id == null) return false;
        for (final String invalidId : invalidIds) {
            if (invalidId.equalsIgnoreCase(id)) return false;
        }

        // Builds full-string regexes "0+", "0+-0+" and so on, up to five "-0+" groups. The
        // all-zero UUID "00000000-0000-0000-0000-000000000000" has five zero groups and is caught
        // at i = 4.
        for (int i = 0; i <= 5; ++i) {
            final StringBuilder sb = new StringBuilder(zeroPatternParts.first);
            for (int j = 0; j < i; ++j) {
                sb.append(zeroPatternParts.second);
            }
            final String zeroPattern = sb.toString();
            if (id.matches(zeroPattern)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Guards cuid, cuidType, gaid and appInstallId between executor refreshes and binder calls to
     * call().
     */
    @NonNull
    private final Object lock = new Object();
    @NonNull
    private String cuid = "";
    @NonNull
    private IdType cuidType = IdType.NULL;
    @NonNull
    private String gaid = "";

    @NonNull
    private String appInstallId = "";

    /**
     * Once a CUID is valid it is kept. A new one is taken from a valid GAID (type GAID) or
     * otherwise from a random UUID (type UUID). For example, on a first run with the ad ID
     * disabled, the CUID becomes a fresh UUID. An invalid GAID is blanked in memory, but a
     * previously stored GAID preference is left as it is.
     */
    private void refreshIds(Context context, SharedPreferences prefs) {
        synchronized (lock) {
            gaid = fetchGaid(context);
            SharedPreferences.Editor editor = prefs.edit();
            final boolean gaidIsValid = isValidId(gaid);
            if (gaidIsValid) {
                editor.putString(GAID, gaid);
            } else {
                gaid = "";
            }
            if (!isValidId(cuid)) {
                // No valid CUID yet
                if (gaidIsValid) {
                    // Get from GAID
                    cuid = gaid;
                    cuidType = IdType.GAID;
                } else {
                    // Get UUID
                    cuid = UUID.randomUUID().toString();
                    cuidType = IdType.UUID;
                }
                editor
                        .putString(CUID, cuid)
                        .putString(CUID_T, cuidType.name());
            }
            // The app install id is generated once and then reloaded from preferences on later
            // starts.
            if (TextUtils.isEmpty(appInstallId)) {
                appInstallId = UUID.randomUUID().toString();
                editor.putString(APP_INSTALL_ID, appInstallId);
            }
            // apply() writes asynchronously, so the in-memory fields are the source of truth for
            // call().
            editor.apply();
        }
    }

    private void scheduleRefresh(@NonNull final Context context,
                                 @NonNull final SharedPreferences prefs) {
        executor.schedule(() -> refreshIds(context, prefs), 0, TimeUnit.MILLISECONDS);
    }

    @NonNull
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Everything runs in one executor task. upgradeCuid is sent only when isValidId accepts it.
     * The three callbacks are always called in the order GAID, CUID, install id, using "" defaults
     * when the reply lacks a value.
     */
    public static void loadIds(@NonNull final Context context,
                               final String upgradeCuid,
                               @NonNull final IdCallback<String> gaidCallback,
                               @NonNull final IdCallback<Pair<String, IdType>> cuidCallback,
                               @NonNull final IdCallback<String> appInstallCallback) {
        executor.schedule(() -> {
            // Get from provider (Non Main thread)
            final Bundle extras = new Bundle();
            if (isValidId(upgradeCuid)) {
                extras.putString(CUID, upgradeCuid);
            }
            final Bundle result = callWithRetry(context, IDsProvider.M_GET, extras);
            String otherCuid = result.getString(CUID, "");
            // IdType.valueOf throws for an unknown name, so an unrecognized stored type would end
            // the task before any callback runs.
            IdType otherCuidType = IdType.valueOf(result.getString(CUID_T, IdType.NULL.name()));
            final String otherGaid = result.getString(GAID, "");
            final String otherAppInstallId = result.getString(APP_INSTALL_ID, "");
            gaidCallback.onComplete(otherGaid);
            cuidCallback.onComplete(new Pair<>(otherCuid, otherCuidType));
            appInstallCallback.onComplete(otherAppInstallId);
        }, 0, TimeUnit.MILLISECONDS);
    }

    // OnLoad
    @Override
    public boolean onCreate() {
        // ContentProvider.onCreate runs on the main thread during app start-up. Only cheap
        // preference reads happen here; the advertising ID lookup is deferred to the executor.
        final Context context = getContext();
        if (context == null) return false;

        final SharedPreferences prefs = getPrefs(context);
        cuid = prefs.getString(CUID, "");
        cuidType = IdType.valueOf(prefs.getString(CUID_T, IdType.NULL.name()));
        gaid = prefs.getString(GAID, "");
        appInstallId = prefs.getString(APP_INSTALL_ID, "");
        scheduleRefresh(context, prefs);
        return true;
    }

    @Override
    public Bundle call(@NonNull final String method, String arg, Bundle extras) {
        // An upgrade CUID in the extras replaces the current one unconditionally, is typed UUID
        // and is persisted. If refreshIds has not run yet, the reply carries the values read from
        // preferences in onCreate.
        if (method.equals(M_GET)) {
            synchronized (lock) {
                String newCuid;
                final Context context = getContext();
                if (extras != null && context != null) {
                    newCuid = extras.getString(CUID, null);
                    if (newCuid != null) {
                        final SharedPreferences prefs = getPrefs(context);
                        cuid = newCuid;
                        cuidType = IdType.UUID;
                        prefs.edit()
                                .putString(CUID, cuid)
                                .putString(CUID_T, cuidType.name())
                                .apply();
                    }
                }
                final Bundle result = new Bundle();
                result.putString(CUID, cuid);
                result.putString(CUID_T, cuidType.name());
                result.putString(GAID, gaid);
                result.putString(APP_INSTALL_ID, appInstallId);
                return result;
            }
        } else if (method.equals(M_ENABLE_GAID)) {
            synchronized (lock) {
                // This clears the static cache that isGaidDisabled reads, so the meta-data opt-out
                // is overridden for the rest of the process.
                gaidDisabled = false;
                final Context context = getContext();
                if (context != null) {
                    final SharedPreferences prefs = getPrefs(context);
                    scheduleRefresh(context, prefs);
                }
            }
            return new Bundle();
        }
        // Any other method name falls through to ContentProvider's default handling.
        return super.call(method, arg, extras);
    }
}
