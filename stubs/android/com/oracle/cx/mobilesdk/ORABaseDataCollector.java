// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.oracle.cx.mobilesdk.contracts.ORAConfigSettings;
import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer;
import com.oracle.cx.mobilesdk.utils.ORALogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The collector core. Each trigger queues a copy of its event (ORAEventManager) and schedules a
 * send; sends run one at a time on a background thread and post the queued events with
 * ORAEventSender to every end point of the END_POINT_CONFIG setting, read at send time. Events a
 * send could not deliver stay queued for the next send. Settings live in ORACoreDataContainer,
 * which the app writes too.
 */
public class ORABaseDataCollector {
    private static final String TAG = "ORABaseDataCollector";
    /**
     * Events triggered within this delay of each other go out in one request.
     */
    static final long SEND_DELAY_MILLIS = 500L;
    static final int EVENTS_PER_SEND = 50;

    private static volatile ORABaseDataCollector sInstance;

    private final Context mContext;
    private final ORACoreDataContainer mStore;
    private final ORAEventManager mEvents = new ORAEventManager();
    private final ORAEventSender mSender = new ORAEventSender();
    private final ORASession mSession;
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ora-event-sender");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean mSendScheduled = new AtomicBoolean();
    private volatile boolean mRunning = true;
    private volatile boolean mPaused;
    private long mBatteryCheckedAt;
    private boolean mBatteryOk = true;

    /**
     * Builds a working collector from any Context (null keeps settings in memory only). It becomes
     * the singleton if there is none yet.
     */
    ORABaseDataCollector(Context context, boolean unused) {
        mContext = context;
        mStore = new ORACoreDataContainer(context);
        mSession = new ORASession(mStore);
        synchronized (ORABaseDataCollector.class) {
            if (sInstance == null) {
                sInstance = this;
            }
        }
    }

    public static synchronized void setApplication(Application application) {
        if (sInstance == null) {
            new ORABaseDataCollector(application.getApplicationContext(), false);
        }
    }

    public static ORABaseDataCollector getInstance() {
        ORABaseDataCollector instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("Call ORADataCollector.setApplication(Application) first");
        }
        return instance;
    }

    /**
     * A module has loaded its config: run its callback, if any, and send what it queued meanwhile.
     */
    void setReady(String module, Runnable onReady) {
        ORALogger.d(TAG, "Module ready: " + module);
        if (onReady != null) {
            onReady.run();
        }
        scheduleSend();
    }

    /**
     * Stops for good: later events are not queued and no more sends start.
     */
    void shutdown() {
        mRunning = false;
        mExecutor.shutdown();
    }

    public boolean isRunning() {
        return mRunning;
    }

    // ---- events ----

    /**
     * Queues a copy of eventMap and schedules a send.
     *
     * @return eventMap's own map, or null for a null event
     */
    public Map<String, String> triggerEvent(ORAEventMap eventMap) {
        if (eventMap == null) {
            return null;
        }
        if (mRunning) {
            mEvents.add(eventMap.cloneEventMap());
            scheduleSend();
        }
        return eventMap.getEventMap();
    }

    /**
     * Like triggerEvent, but the send starts now instead of after SEND_DELAY_MILLIS.
     */
    public Map<String, String> triggerEventImmediately(ORAEventMap eventMap) {
        if (eventMap == null) {
            return null;
        }
        if (mRunning) {
            mEvents.add(eventMap.cloneEventMap());
            schedule(() -> flush(false), 0);
        }
        return eventMap.getEventMap();
    }

    /**
     * A named event, thread-safe. dcsuri is name when it starts with "/", else "/" + name; wt.ev
     * and ora.event_name are name; wt.sys is "custom" and wt.dl "0". userEventParams are added
     * after those (so they may replace dcsuri or wt.sys) with null keys and values left out.
     */
    public Map<String, String> triggerEvent(String name, Map<String, String> userEventParams) {
        Map<String, String> params = new HashMap<>();
        if (userEventParams != null) {
            for (Map.Entry<String, String> entry : userEventParams.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        String path = name == null || name.startsWith("/") ? name : "/" + name;
        return triggerEvent(ORAEventBuilder.buildCustomEvent(name, new ORAEventMeta(path, null, name, params)));
    }

    /**
     * A custom event described by meta; its description is the event name.
     */
    public Map<String, String> triggerCustomEvent(ORAEventMeta eventMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        return triggerEvent(ORAEventBuilder.buildCustomEvent(eventMeta.getEventDescription(), eventMeta));
    }

    public Map<String, String> triggerApplicationStartEvent(String appName, Map<String, String> params) {
        return triggerPageEvent("/application/start", appName, appName, "startup", params);
    }

    public Map<String, String> triggerApplicationEnterBackgroundEvent(String appName, Map<String, String> params) {
        return triggerPageEvent("/application/background", appName, appName, "background", params);
    }

    public Map<String, String> triggerApplicationEnterForegroundEvent(String appName, Map<String, String> params) {
        return triggerPageEvent("/application/foreground", appName, appName, "foreground", params);
    }

    /**
     * The error text is sent as wt.er.
     */
    public Map<String, String> triggerApplicationErrorEvent(String appName, String error, Map<String, String> params) {
        ORAEventMap eventMap = ORABaseEventBuilder.buildPageEvent("/application/error", appName, appName, "error", "61", null, params);
        eventMap.put("wt.er", error);
        return triggerEvent(eventMap);
    }

    public Map<String, String> triggerApplicationTerminateEvent(String appName, Map<String, String> params) {
        return triggerPageEvent("/application/terminate", appName, appName, "exit", params);
    }

    public Map<String, String> triggerActivityStartEvent(String activityName, Map<String, String> params) {
        return triggerPageEvent("/activity/start", activityName, activityName, "start", params);
    }

    public Map<String, String> triggerActivityResumeEvent(String activityName, Map<String, String> params) {
        return triggerPageEvent("/activity/resume", activityName, activityName, "resume", params);
    }

    public Map<String, String> triggerActivityPauseEvent(String activityName, Map<String, String> params) {
        return triggerPageEvent("/activity/pause", activityName, activityName, "pause", params);
    }

    public Map<String, String> triggerActivityStopEvent(String activityName, Map<String, String> params) {
        return triggerPageEvent("/activity/stop", activityName, activityName, "stop", params);
    }

    /**
     * Fragment events: wt.ti is the fragment, wt.pi the activity holding it.
     */
    public Map<String, String> triggerFragmentStartEvent(String fragName, String activityName, Map<String, String> params) {
        return triggerPageEvent("/fragment/start", fragName, activityName, "start", params);
    }

    public Map<String, String> triggerFragmentResumeEvent(String fragName, String activityName, Map<String, String> params) {
        return triggerPageEvent("/fragment/resume", fragName, activityName, "resume", params);
    }

    public Map<String, String> triggerFragmentPauseEvent(String fragName, String activityName, Map<String, String> params) {
        return triggerPageEvent("/fragment/pause", fragName, activityName, "pause", params);
    }

    public Map<String, String> triggerFragmentStopEvent(String fragName, String activityName, Map<String, String> params) {
        return triggerPageEvent("/fragment/stop", fragName, activityName, "stop", params);
    }

    /**
     * Screen view from meta: its path (default "/screen/view"), description (default the activity
     * name), type and custom params.
     */
    public Map<String, String> triggerScreenViewEvent(ORAEventMeta eventMeta, String activityName) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        String path = eventMeta.getEventPath() != null ? eventMeta.getEventPath() : "/screen/view";
        String title = eventMeta.getEventDescription() != null ? eventMeta.getEventDescription() : activityName;
        return triggerEvent(ORABaseEventBuilder.buildPageEvent(path, title, title, "screen_view", "0",
                eventMeta.getEventType(), eventMeta.getCustomParams()));
    }

    public Map<String, String> triggerScreenView(String activityName, String dcsUri, Map<String, String> params) {
        return triggerEvent(ORABaseEventBuilder.buildPageEvent(dcsUri != null ? dcsUri : "/screen/view",
                activityName, activityName, "screen_view", "0", "screenView", params));
    }

    /**
     * A push notification milestone ("received", "opened", ...), sent as wt.ev with the message
     * id as ora.notification_id.
     */
    public Map<String, String> triggerNotificationEvent(String milestone, String msgId, Map<String, String> params) {
        ORAEventMap eventMap = ORABaseEventBuilder.buildPageEvent("/notification", null, null, "notification", "61", milestone, params);
        eventMap.put("ora.notification_id", msgId);
        return triggerEvent(eventMap);
    }

    private Map<String, String> triggerPageEvent(String dcsuri, String title, String pageId, String sys,
                                                 Map<String, String> params) {
        return triggerEvent(ORABaseEventBuilder.buildPageEvent(dcsuri, title, pageId, sys, "61", null, params));
    }

    // ---- sending ----

    /**
     * Sends the oldest batch shortly (at once if one is already due); further batches follow.
     */
    public void scheduleSend() {
        if (mRunning && mSendScheduled.compareAndSet(false, true)) {
            if (!schedule(() -> {
                mSendScheduled.set(false);
                flush(false);
            }, SEND_DELAY_MILLIS)) {
                mSendScheduled.set(false);
            }
        }
    }

    /**
     * Sends every queued event now, batch after batch.
     */
    public void scheduleSendAll() {
        schedule(() -> flush(true), 0);
    }

    public void pauseEventTransmission() {
        mPaused = true;
    }

    public void resumeEventTransmission() {
        mPaused = false;
        scheduleSend();
    }

    public int getEventsCount() {
        return mEvents.size();
    }

    /**
     * Runs on the sender thread only. Stops at the first batch that stays undelivered.
     */
    private void flush(boolean all) {
        try {
            if (!mRunning || mPaused || mEvents.size() == 0 || !batteryAllowsSend()) {
                return;
            }
            List<ORAEventSender.Endpoint> endpoints = ORAEventSender.parseEndpoints(
                    getSettingValue(ORABaseConfigSettings.END_POINT_CONFIG.keyName()));
            if (endpoints == null || endpoints.isEmpty()) {
                ORALogger.w(TAG, "No end point configured; " + mEvents.size() + " events kept");
                return;
            }
            do {
                List<ORAEventMap> batch = mEvents.peek(EVENTS_PER_SEND);
                if (batch.isEmpty() || !mSender.send(batch, endpoints)) {
                    return;
                }
                mEvents.remove(batch);
            } while (all && mRunning && !mPaused);
            if (mEvents.size() > 0) {
                scheduleSend();
            }
        } catch (RuntimeException e) {
            ORALogger.e(TAG, "Send failed", e);
        }
    }

    private boolean schedule(Runnable task, long delayMillis) {
        try {
            mExecutor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * False while the battery is below BATTERY_MIN_CHG_PERCENT and not charging; the reading is
     * reused for BATTERY_CHECK_MILLIS. Unknown battery state allows sending.
     */
    private boolean batteryAllowsSend() {
        long minPercent = ORABaseConfigSettings.parseLong(
                getSettingValue(ORABaseConfigSettings.BATTERY_MIN_CHG_PERCENT.keyName()));
        if (minPercent <= 0 || mContext == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        long interval = ORABaseConfigSettings.parseLong(
                getSettingValue(ORABaseConfigSettings.BATTERY_CHECK_MILLIS.keyName()));
        if (mBatteryCheckedAt == 0 || now - mBatteryCheckedAt >= interval) {
            mBatteryCheckedAt = now;
            try {
                Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                mBatteryOk = level < 0 || scale <= 0 || level * 100L / scale >= minPercent
                        || status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            } catch (RuntimeException e) {
                mBatteryOk = true;
            }
        }
        return mBatteryOk;
    }

    // ---- settings ----

    /**
     * Runs a config task on the calling thread, so a getSettingValue right after setSetting sees
     * the new value.
     */
    void runTask(Runnable task) {
        if (task != null) {
            task.run();
        }
    }

    /**
     * Stores key=value in the settings store (and so across restarts).
     *
     * @return false for a null key or value, or, with validate, a value a known setting rejects
     */
    public boolean setSetting(String key, String value, boolean validate) {
        if (key == null || value == null) {
            return false;
        }
        ORAConfigSettings setting = ORAInfinityConfigSettings.get(key);
        if (setting == null) {
            setting = ORABaseConfigSettings.get(key);
        }
        if (validate && setting != null && !setting.isValid(value)) {
            return false;
        }
        return mStore.putValue(key, value);
    }

    /**
     * @return the stored value (as written by setSetting or ORACoreDataContainer.putValue), else
     * the default of a base setting, else null
     */
    public String getSettingValue(String key) {
        String value = mStore.getValue(key);
        if (value != null) {
            return value;
        }
        ORABaseConfigSettings setting = ORABaseConfigSettings.get(key);
        return setting == null ? null : setting.getDefault(mContext);
    }

    // ---- session ----

    /**
     * Adds the visitor id and session id as the query parameters ora_dc_visitor_id and
     * ora_dc_session_id, keeping any fragment last; null stays null.
     */
    public String appendSessionParamsToUrl(String unencodedUrl) {
        return mSession.appendTo(unencodedUrl);
    }

    /**
     * appendSessionParamsToUrl on a background thread (the first call reads the stored visitor id).
     */
    public Future<String> appendSessionParamsToUrlAsync(final String unencodedUrl) {
        FutureTask<String> task = new FutureTask<>(() -> appendSessionParamsToUrl(unencodedUrl));
        Thread thread = new Thread(task, "ora-session");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * Continues a visit begun on the web: when the URL that started activity carries
     * ora_dc_visitor_id / ora_dc_session_id (as appendSessionParamsToUrl writes them), the app
     * takes those ids over.
     */
    public void setSessionInfo(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null) {
            mSession.adopt(intent.getData());
        }
    }

    // ---- internals ----

    ORAEventSender getEventSender() {
        return mSender;
    }

    ORASession getSession() {
        return mSession;
    }

    ORAEventManager getEventStore() {
        return mEvents;
    }
}
