/*
 * Singleton that holds identifiers loaded in the background and answers queries for them, either
 * at once with a status code or later through callbacks. init stores the application context,
 * hashes ANDROID_ID into the device install id, and starts updateIds. updateIds asks
 * IDsProvider.loadIds for the GAID, CUID and app install id. Each result lambda stores its value,
 * sets isDone and drains its pending callback list under the instance lock. Synchronous getters
 * report NOT_INIT before init and NOT_GOT before results arrive. Async getters queue callbacks
 * until isDone and afterwards schedule them on the provider's executor. setCUID only takes effect
 * when called before init.
 */
package com.solretix.jigsaw.puzzle.ids;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("StaticFieldLeak")
public final class IDs {
    /**
     * Set only by setCUID before init; forwarded to loadIds so the provider can adopt it as the
     * stored CUID.
     */
    private String upgradeCuid;
    private String cuid = "";
    private IdType cuidType = IdType.NULL;
    private String gaid = "";

    @NonNull
    private String deviceInstallId = "";

    /**
     * Becomes true as soon as any one of the three loadIds callbacks runs, so it does not
     * guarantee that all three values have arrived.
     */
    private boolean isDone = false;
    private String appInstallId;
    @NonNull
    private final List<IdCallback<Pair<Pair<String, IdType>, IdStatus>>> pendingCuid = new ArrayList<>();
    @NonNull
    private final List<IdCallback<Pair<String, IdStatus>>> pendingGaid = new ArrayList<>();
    @NonNull
    private final List<IdCallback<Pair<String, IdStatus>>> pendingAiid = new ArrayList<>();

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Application context set by init; a non-null value is what marks the singleton as
     * initialized.
     */
    private Context context;

    private boolean isInit() {
        return context != null;
    }

    private IDs() {

    }

    public static final IDs instance = new IDs();

    /**
     * loadIds only schedules work and returns, so this lock covers just the scheduling. Each
     * lambda runs later on the executor thread and takes IDs.this again before it touches the
     * fields and pending lists.
     */
    private void updateIds(@NonNull final Context context) {
        synchronized (this) {
            IDsProvider.loadIds(
                    context,
                    upgradeCuid,
                    gaid -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            IDs.this.gaid = gaid;
                            if (!pendingGaid.isEmpty()) {
                                for (final IdCallback<Pair<String, IdStatus>> r : pendingGaid) {
                                    r.onComplete(new Pair<>(IDs.this.gaid, IdStatus.NOT_ERR));
                                }
                                pendingGaid.clear();
                            }
                        }
                    },
                    newCuid -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            cuid = newCuid.first;
                            cuidType = newCuid.second;
                            if (!pendingCuid.isEmpty()) {
                                for (final IdCallback<Pair<Pair<String, IdType>, IdStatus>> r : pendingCuid) {
                                    // Forwards the pair exactly as received with NOT_ERR; the
                                    // empty-CUID INIT_ERR check that getCUID applies is not made
                                    // here.
                                    r.onComplete(new Pair<>(newCuid, IdStatus.NOT_ERR));
                                }
                                pendingCuid.clear();
                            }
                        }
                    },
                    appInstallId -> {
                        synchronized (IDs.this) {
                            isDone = true;
                            IDs.this.appInstallId = appInstallId;
                            if (!pendingAiid.isEmpty()) {
                                for (final IdCallback<Pair<String, IdStatus>> r : pendingAiid) {
                                    r.onComplete(new Pair<>(IDs.this.appInstallId, IdStatus.NOT_ERR));
                                }
                                pendingAiid.clear();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Enable GAID for current app
     */
    public void enableGaid() {
        // Does nothing before init. The M_ENABLE_GAID call blocks through callWithRetry. When the
        // provider runs in this process, both share the single-thread executor, so the refresh it
        // queues runs before the reload queued by updateIds.
        if (context != null) {
            synchronized (this) {
                IDsProvider.enableGaid(context);
                updateIds(context);
            }
        }
    }

    /**
     * Get Application Install ID
     */
    @NonNull
    public Pair<String, IdStatus> getAppInstallID() {
        // Never blocks. Returns "" with NOT_INIT before init, and "" with NOT_GOT until the install
        // id result.
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>("", IdStatus.NOT_INIT);
            } else if (!isDone || appInstallId == null) {
                // isDone may have been set by the GAID result alone.
                return new Pair<>("", IdStatus.NOT_GOT);
            } else {
                return new Pair<>(appInstallId, IdStatus.NOT_ERR);
            }
        }
    }

    /**
     * Get Application Install ID asynchronously
     */
    public void getAppInstallIDAsync(@NonNull final IdCallback<Pair<String, IdStatus>> callback) {
        synchronized (this) {
            // The lambda reads appInstallId when the task runs, not when it is scheduled.
            // Scheduling keeps the callback off the caller's thread even when the value is already
            // known.
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onComplete(new Pair<>(appInstallId, IdStatus.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS
                );
            } else {
                pendingAiid.add(callback);
            }
        }
    }

    /**
     * Get Custom User ID & Type
     */
    @NonNull
    public Pair<Pair<String, IdType>, IdStatus> getCUID() {
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>(new Pair<>("", IdType.NULL), IdStatus.NOT_INIT);
            } else if (!isDone) {
                return new Pair<>(new Pair<>("", IdType.NULL), IdStatus.NOT_GOT);
            } else if (TextUtils.isEmpty(cuid) || cuidType == null) {
                return new Pair<>(new Pair<>("", IdType.NULL), IdStatus.INIT_ERR);
            } else {
                return new Pair<>(new Pair<>(cuid, cuidType), IdStatus.NOT_ERR);
            }
        }
    }

    /**
     * Get Custom User ID & Type asynchronously
     */
    public void getCUIDAsync(@NonNull final IdCallback<Pair<Pair<String, IdType>, IdStatus>> callback) {
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onComplete(new Pair<>(new Pair<>(cuid, cuidType), IdStatus.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS);
            } else {
                pendingCuid.add(callback);
            }
        }
    }

    /**
     * Stays "" until init has computed the hash; it is read without the lock.
     */
    @NonNull
    public String getDeviceInstallId() {
        return deviceInstallId;
    }

    /**
     * Get Google Advertising ID
     */
    @NonNull
    public Pair<String, IdStatus> getGAID() {
        synchronized (this) {
            if (!isInit()) {
                return new Pair<>("", IdStatus.NOT_INIT);
            } else if (!isDone) {
                return new Pair<>("", IdStatus.NOT_GOT);
            } else {
                // An empty GAID after loading, for example when the ad ID is disabled or
                // unavailable, starts another full reload. This call still returns "" with
                // NOT_ERR.
                if (TextUtils.isEmpty(gaid)) {
                    updateIds(context);
                }
                return new Pair<>(gaid, IdStatus.NOT_ERR);
            }
        }
    }

    /**
     * Get Google Advertising ID asynchronously
     */
    public void getGAIDAsync(@NonNull final IdCallback<Pair<String, IdStatus>> callback) {
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(
                        () -> callback.onComplete(new Pair<>(gaid, IdStatus.NOT_ERR)),
                        0, TimeUnit.MILLISECONDS);
            } else {
                pendingGaid.add(callback);
            }
        }
    }

    /**
     * Init SDK with context
     */
    public void init(@NonNull Context context) {
        // Keeping only the application context means the static singleton does not hold on to a
        // caller's Activity.
        this.context = context.getApplicationContext();
        final String androidId = getAndroidId(this.context);
        // The device install id is the 32-character hex MD5 of ANDROID_ID.
        deviceInstallId = Md5Util.md5(androidId);
        updateIds(context);
    }

    /**
     * Set Custom User ID for upgrade app
     */
    @NonNull
    public IDs setCUID(String uid) {
        // Ignored after init. It returns this so calls can be chained, as in
        // IDs.instance.setCUID(id).init(context). The local cuid is overwritten when the
        // provider's result arrives.
        synchronized (this) {
            if (!isInit()) {
                upgradeCuid = uid;
                cuid = uid;
            }
            return this;
        }
    }
}
