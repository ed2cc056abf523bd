/*
 * Public entry point for recording analytics events, kept as one shared instance that callers
 * reach through getInstance after setApplication has run. Most methods either pass their arguments
 * straight to the base collector, or build an ORAEventMap with ORAEventBuilder, hand it to the
 * base collector's triggerEvent and return the event's parameters. Construction fetches the base
 * collector, loads the infinity configuration, marks the collector ready and publishes the
 * configuration to ORAEventBuilder's static sConfig, which the builders share. Settings are
 * written to both the infinity configuration and the base collector, and lookups check the
 * configuration first.
 */
package com.oracle.cx.mobilesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.oracle.cx.mobilesdk.contracts.IORABaseDataCollector;
import com.oracle.cx.mobilesdk.contracts.IORADataCollector;
import com.oracle.cx.mobilesdk.contracts.ORAConfigSettings;
import com.oracle.cx.mobilesdk.utils.ORALogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class ORADataCollector implements IORABaseDataCollector, IORADataCollector
{
    private static final String TAG = "ORADataCollector";

    /**
     * Package-visible name under which enableORAInWebView exposes this collector to JavaScript in
     * a WebView.
     */
    static final String ORA_PREFIX = "ora";

    /**
     * Assigned only after a successful load() in the production path, and also copied into
     * ORAEventBuilder.sConfig so event builders read the same configuration instance.
     */
    private ORAInfinityConfig mConfig;

    /**
     * Shared instance returned by getInstance; set once by init, or by the first test-constructed
     * instance, and never reset in this class.
     */
    private static ORADataCollector sInstance;

    /**
     * Receives almost every call made on this class, so behaviour such as queueing and sending
     * lives behind this reference.
     */
    private ORABaseDataCollector mBaseDataCollector;

    /**
     * Reached only through init; the base collector must be fetched before loadConfig, because
     * loadConfig calls shutdown on it when loading fails.
     */
    private ORADataCollector(Context context)
    {
        mBaseDataCollector = ORABaseDataCollector.getInstance();

        loadConfig(context);

        // mark the infinity collector as ready
        mBaseDataCollector.setReady("infy", null);

        // Runs only if loadConfig returned normally; a failed load throws out of this constructor,
        // so init never assigns sInstance.
        ORAEventBuilder.sConfig = mConfig;
    }

    /**
     * Visibility increased only for tests
     * @param context
     */
    public ORADataCollector(Context context, boolean unused)
    {
        ORALogger.d(TAG, "ORADataCollector constructor visibility only for tests " + unused);

        // Rejects a null context with the same message getInstance uses.
        if (context == null)
        {
            throw new IllegalStateException("Oracle must be initialized with a " +
                    "call to ORADataCollector.setApplication(Application)");
        }

        // Unlike the production constructor, load() is not called here, and the base collector is
        // a new instance rather than ORABaseDataCollector.getInstance().
        mConfig = new ORAInfinityConfig(context);
        mBaseDataCollector = new ORABaseDataCollector(context, true); //visibility only for tests
        ORAEventBuilder.sConfig = mConfig;

        // Only the first test instance becomes the shared one; later instances leave the existing
        // singleton in place.
        if (sInstance == null)
        {
            sInstance = this;
        }
    }

    /**
     * Throws IllegalStateException until setApplication, or the test constructor, has set
     * sInstance; callers must initialise first.
     */
    public static ORADataCollector getInstance()
    {
        if (sInstance == null)
        {
            throw new IllegalStateException("Oracle must be initialized with a " +
                    "call to ORADataCollector.setApplication(Application)");
        }

        return sInstance;
    }

    /**
     * Loads the configuration.  If the configuration can not be loaded, due to configuration error, the
     * SDK is shutdown.
     * @param context
     */
    private void loadConfig(Context context)
    {
        // The configuration is loaded into a local and assigned to mConfig only after load()
        // succeeds, so a failed load never leaves a half-loaded config in the field.
        try
        {
            ORAInfinityConfig config = new ORAInfinityConfig(context);
            config.load();
            mConfig = config;
        }
        catch (RuntimeException e)
        {
            ORALogger.e("Unable to load: \"/res/values/oracle.xml\" " +
                    "You may have a misconfiguration or missing \"oracle.xml\"", null, e);

            // Stops the base collector before rethrowing, so the exception propagates out of the
            // constructor and out of setApplication.
            mBaseDataCollector.shutdown();

            throw e;
        }
    }

    /**
     * Synchronized on the class, like init; repeated calls register the application with the base
     * collector each time, but init builds the collector only once.
     */
    public static synchronized void setApplication(Application application)
    {
        ORABaseDataCollector.setApplication(application);

        // The application context is passed on so the instance does not hold a shorter-lived
        // context.
        init(application.getApplicationContext());
    }

    public Map<String, String> triggerEventImmediately(ORAEventMap eventMap)
    {
        return mBaseDataCollector.triggerEventImmediately(eventMap);
    }

    /**
     * The application and activity lifecycle triggers below hand their arguments unchanged to the
     * base collector and return whatever map it produces.
     */
    @Override
    public Map<String, String> triggerApplicationStartEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerApplicationStartEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerApplicationEnterBackgroundEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerApplicationEnterBackgroundEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerApplicationEnterForegroundEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerApplicationEnterForegroundEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerApplicationErrorEvent(String milestone, String error,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerApplicationErrorEvent(milestone, error, userEventParams);
    }

    @Override
    public Map<String, String> triggerApplicationTerminateEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerApplicationTerminateEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerActivityStartEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerActivityStartEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerActivityResumeEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerActivityResumeEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerActivityPauseEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerActivityPauseEvent(milestone, userEventParams);
    }

    @Override
    public Map<String, String> triggerActivityStopEvent(String milestone,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerActivityStopEvent(milestone, userEventParams);
    }

    /**
     * Pattern shared by the ad, conversion, media, content, search, button and drag-and-drop
     * triggers: build the map, send it, then return eventMap.getEventMap(), which is the event's
     * live backing map rather than a copy; triggerEvent's own return value is ignored here.
     */
    @Override
    @Deprecated
    public Map<String, String> triggerAdClickEvent(ORAEventMeta eventMetaData, String cgid)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildAdClickEvent(eventMetaData, cgid);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerAdClick(String cgid, Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildAdClickEvent(cgid, userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Deprecated
    @Override
    public Map<String, String> triggerAdImpressionEvent(ORAEventMeta eventMetaData, String[] cgid)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildAdImpressionEvent(eventMetaData, cgid);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerAdImpression(String[] cgid,
            Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildAdImpressionEvent(cgid, userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Deprecated
    @Override
    public Map<String, String> triggerConversionEvent(ORAEventMeta eventMetaData, String cgid,
            String customEVar1)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildConversionEvent(eventMetaData, cgid,
                customEVar1);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerConversion(String cgid, Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildConversionEvent(cgid, userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    @Deprecated
    public Map<String, String> triggerMediaEvent(ORAEventMeta eventMetaData, String milestone,
            ORAEventMedia mediaEventMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildMediaEvent(eventMetaData, milestone,
                mediaEventMetaData);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerMediaEvent(String cgid, String engagementDuration,
            String milestone, Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildMediaEvent(cgid, engagementDuration, milestone,
                userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    /**
     * Returns null, and sends nothing, when the product metadata is missing, its type is not
     * listed in ORAEventBuilder.ProductTypes, or the builder yields no map.
     */
    @Override
    public Map<String, String> triggerProductEvent(ORAEventMeta eventMetaData, String type,
            ORAProductMeta productMetaData)
    {
        if (productMetaData == null)
        {
            return null;
        }

        // Validation reads the type from productMetaData, while the separate type argument is only
        // passed on to the builder.
        String productType = productMetaData.getType();
        if (!ORAEventBuilder.ProductTypes.contains(productType))
        {
            ORALogger.e(TAG, "ORADataCollector: Invalid product event type " + productType);

            return null;
        }

        ORAEventMap eventMap = ORAEventBuilder.buildProductEvent(eventMetaData, type,
                productMetaData);

        if (eventMap == null)
        {
            return null;
        }

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    /**
     * Unlike the deprecated overload, this returns the base collector's triggerEvent result rather
     * than the built map itself.
     */
    @Override
    public Map<String, String> triggerProductEvent(ORAProduct product, Map<String, String> userEventParams)
    {
        if (product == null)
        {
            return null;
        }

        ORAEventMap eventMap =  ORAEventBuilder.buildProductEvent( product, userEventParams);
        if(eventMap == null)
        {
            return null;
        }

        return mBaseDataCollector.triggerEvent(eventMap);
    }

    @Override
    @Deprecated
    public Map<String, String> triggerCartTransactionEvent(ORAEventMeta eventMetaData,
            String milestone, ORAProductMeta productMetaData, String otoRdId)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildCartTransactionEvent(eventMetaData, milestone,
                productMetaData, otoRdId);
        // The builder may return null; in that case nothing is sent and null is returned.
        if (eventMap == null)
        {
            return null;
        }

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerCartEvent(List<ORAProduct> products, String transactionId,
            Map<String, String> userEventMap)
    {
        // A null map from the builder means no event is sent; otherwise the base collector's
        // triggerEvent result is returned.
        ORAEventMap eventMap = ORAEventBuilder.buildCartEvent(products, transactionId, userEventMap);
        if (eventMap == null)
        {
            return null;
        }

        return mBaseDataCollector.triggerEvent(eventMap);
    }
    
    @Deprecated
    @Override
    public Map<String, String> triggerScreenViewEvent(ORAEventMeta eventMetaData, String activityName)
    {
        // Screen views are built and sent by the base collector itself rather than through
        // ORAEventBuilder here.
        return mBaseDataCollector.triggerScreenViewEvent(eventMetaData, activityName);
    }
    
    @Override
    public Map<String, String> triggerScreenView(String activityName, String dcsUri, Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerScreenView(activityName, dcsUri, userEventParams);
    }

    @Deprecated
    @Override
    public Map<String, String> triggerContentViewEvent(ORAEventMeta eventMetaData, String customEVar1)
    {
        // The cgid and contentId slots are passed as null because the deprecated form supplies
        // only metadata and customEVar1.
        ORAEventMap eventMap = ORAEventBuilder.buildContentViewEvent(null, null, eventMetaData, customEVar1);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerContentView(String cgid, String contentId,
            Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildContentViewEvent(cgid, contentId, userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Deprecated
    @Override
    public Map<String, String> triggerSearchEvent(ORAEventMeta eventMetaData,
            String numberOfResults, String customEVar1)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildSearchEvent(eventMetaData, numberOfResults,
                customEVar1);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerSearch(String searchTerm, int numberOfResult,
            Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildSearchEvent(searchTerm, numberOfResult,
                userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Deprecated
    @Override
    public Map<String, String> triggerButtonClickEvent(ORAEventMeta eventMetaData)
    {
        // dcsUri and buttonName are null so the builder relies only on the supplied metadata.
        ORAEventMap eventMap = ORAEventBuilder.buildButtonClickEvent(null, null, eventMetaData);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerButtonClick(String dcsUri, String buttonName,
            Map<String, String> userEventParams)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildButtonClickEvent(dcsUri, buttonName, userEventParams);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    @Deprecated
    @Override
    public Map<String, String> triggerCustomEvent(ORAEventMeta eventMetaData)
    {
        return mBaseDataCollector.triggerCustomEvent(eventMetaData);
    }

    @Override
    public Map<String, String> triggerEvent(String dcsUri, Map<String, String> userEventParams)
    {
        // Also used by setUserParameters to send user parameters as an ordinary event.
        return mBaseDataCollector.triggerEvent(dcsUri, userEventParams);
    }

    @Override
    public Map<String, String> triggerNotificationEvent(String milestone, String msgId,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerNotificationEvent(milestone, msgId, userEventParams);
    }

    @Override
    public Map<String, String> triggerDragAndDropEvent(ORAEventMeta eventMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildDragAndDropEvent(eventMetaData);

        mBaseDataCollector.triggerEvent(eventMap);

        return eventMap.getEventMap();
    }

    /**
     * Each video trigger builds its map with the matching ORAEventBuilder method, sends it, and
     * returns the built map; none of them check for a null map.
     */
    @Override
    public Map<String, String> triggerVideoLoadEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoLoadEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoLoadMetaEvent(ORAEventMeta eventMetaData,
                                                         ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoLoadMetaEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoPlayEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
	ORAEventMap eventMap = ORAEventBuilder.buildVideoPlayEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoResumeEvent(ORAEventMeta eventMetaData,
                                                                 ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoResumeEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoPauseEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoPauseEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoSeekEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoSeekEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoCompletionEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoCompletionEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoVolumeChangeEvent(ORAEventMeta eventMetaData,
                                                            ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoVolumeChangeEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoQuartileEvent(ORAEventMeta eventMetaData,
                                                         ORAVideoMeta videoMetaData)
    {
	ORAEventMap eventMap = ORAEventBuilder.buildVideoQuartileEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoBeaconEvent(ORAEventMeta eventMetaData,
                                                       ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoBeaconEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    @Override
    public Map<String, String> triggerVideoErrorEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData)
    {
        ORAEventMap eventMap = ORAEventBuilder.buildVideoErrorEvent(eventMetaData, videoMetaData);
        mBaseDataCollector.triggerEvent(eventMap);
        return eventMap.getEventMap();
    }

    /**
     * Fragment lifecycle triggers forward unchanged to the base collector.
     */
    @Override
    public Map<String, String> triggerFragmentStartEvent(String fragName, String activityName,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerFragmentStartEvent(fragName, activityName, userEventParams);
    }

    @Override
    public Map<String, String> triggerFragmentResumeEvent(String fragName, String activityName,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerFragmentResumeEvent(fragName, activityName, userEventParams);
    }

    @Override
    public Map<String, String> triggerFragmentPauseEvent(String fragName, String activityName,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerFragmentPauseEvent(fragName, activityName, userEventParams);
    }

    @Override
    public Map<String, String> triggerFragmentStopEvent(String fragName, String activityName,
            Map<String, String> userEventParams)
    {
        return mBaseDataCollector.triggerFragmentStopEvent(fragName, activityName, userEventParams);
    }

    @Override
    public void openUrl(Activity fromActivity, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Session parameters are appended synchronously before the URL is parsed, so the opened
        // page receives them; if no installed app handles the URI, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        intent.setData(Uri.parse(appendSessionParamsToUrl(url)));
        fromActivity.startActivity(intent);
    }

    /**
     * Enables Infinity in a JavaScript WebView.
     *
     * <p>
     * Example:
     * </p>
     *
     * <pre>
     * {@code
     * ORADataCollector.getInstance().enableORAInWebView(mWebView);
     * }
     * </pre>
     *
     * <p>
     * JavaScript is enabled on the WebView and the collector is exposed to pages loaded
     * in it through a JavaScript interface named <strong>ora</strong>.
     * </p>
     *
     * @param webView The WebView to enable.
     */
    @Override
    @SuppressWarnings("AndroidJavascriptInterface")
    public void enableORAInWebView(WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The interface object wraps this collector instance, so calls from page scripts reach the
        // same shared state.
        webView.addJavascriptInterface(new ORAWebViewJavaScriptInterface(this), ORA_PREFIX);
    }

    /**
     * Transmission control and the status queries below forward to the base collector.
     */
    @Override
    public void scheduleSend()
    {
        mBaseDataCollector.scheduleSend();
    }

    @Override
    public void scheduleSendAll()
    {
        mBaseDataCollector.scheduleSendAll();
    }

    @Override
    public void pauseEventTransmission()
    {
        mBaseDataCollector.pauseEventTransmission();
    }

    @Override
    public void resumeEventTransmission()
    {
        mBaseDataCollector.resumeEventTransmission();
    }

    @Override
    public int getEventsCount()
    {
        return mBaseDataCollector.getEventsCount();
    }

    @Override
    public boolean isRunning()
    {
        return mBaseDataCollector.isRunning();
    }

    /**
     * Sets the setting for the provided key.  Updates both the infinity
     * configuration and the base collector settings.
     * @param key
     * @param value
     * @param validate
     * @return false if a known setting rejects the value, true otherwise
     */
    public boolean setSetting(String key, String value, boolean validate)
    {
        // The key is looked up first among the infinity settings, then among the base settings.
        ORAConfigSettings settings = ORAInfinityConfigSettings.get(key);

        // search base settings if not found
        if (settings == null)
        {
            settings = ORABaseConfigSettings.get(key);
        }

        // Unknown keys count as valid, and a failed check only changes the returned value: both
        // writes below run regardless of result, with the caller's validate flag passed along, so
        // an invalid value is still handed to both stores.
        boolean result = true;

        if (settings != null)
        {
            result = settings.isValid(value);
        }

        // The infinity configuration update is wrapped in a task from ORATaskFactory and given to
        // the base collector's runTask instead of being written here directly.
        mBaseDataCollector.runTask(ORATaskFactory.runSetConfigSetting(mConfig, key, value, validate));

        mBaseDataCollector.setSetting(key, value, validate);

        return result;
    }

    public String getSettingValue(String key)
    {
        // A non-null configuration value wins and is turned into text with String.valueOf; only
        // when the configuration has no value is the base collector asked.
        if (mConfig.getConfigValue(key) != null)
        {
            return String.valueOf(mConfig.getConfigValue(key));
        }

        return mBaseDataCollector.getSettingValue(key);
    }

    @Override
    public Future<String> appendSessionParamsToUrlAsync(final String unencodedUrl)
    {
        // Returns a Future so the caller chooses when to wait for the URL with session parameters.
        return mBaseDataCollector.appendSessionParamsToUrlAsync(unencodedUrl);
    }

    @Override
    public String appendSessionParamsToUrl(String unencodedUrl) {
        return mBaseDataCollector.appendSessionParamsToUrl(unencodedUrl);
    }

    @Override
    public void setSessionInfo(Activity activity)
    {
        mBaseDataCollector.setSessionInfo(activity);
    }

    public void setSetting(String key, String value)
    {
        // Convenience overload that always requests validation.
        setSetting(key, value, true);
    }

    /**
     * Returns the context of the config.
     * @return
     */
    Context getContext()
    {
        // Returns the context stored in the configuration, which in the production path is the
        // application context passed to init.
        return mConfig.getContext();
    }

    ORAEventSender getEventSender()
    {
        return mBaseDataCollector.getEventSender();
    }

    private ORASession getSession()
    {
        return mBaseDataCollector.getSession();
    }

    private ORAEventManager getEventStore()
    {
        return mBaseDataCollector.getEventStore();
    }

    /**
     * Builds the instance only when none exists; if the constructor throws, sInstance stays null
     * and a later setApplication call tries again.
     */
    private static synchronized void init(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new ORADataCollector(context);
        }
    }
    
    void shutdown()
    {
        mBaseDataCollector.shutdown();
    }

    ORABaseDataCollector getBaseDataCollector()
    {
        return mBaseDataCollector;
    }

    /**
    * Sets a user parameter for the available user.
    * @param key
    * @param value
    * @return false if the key or value is null, true otherwise
    */
    public boolean setUserParameter(String key, String value)
    {
        // A null key or value is logged and rejected with false, and no event is sent.
        if(key == null || value == null)
        {
            ORALogger.e(TAG, "**************************************************************************\n");
            ORALogger.e(TAG, "Invalid user parameters are passed. Either key or value passed is null");
            ORALogger.e(TAG, "**************************************************************************");
            return false;
        }
        // Wraps the pair in a one-entry map so that single and bulk updates share one path.
        Map<String, String> data = new HashMap<String,String>(1);
        data.put(key,value);
        return setUserParameters(data);
    }

    public boolean setUserParameters( Map<String, String> params)
    {
        // A null map is rejected with false; an empty map is accepted and still sends an event
        // carrying only the two system entries added below.
        if(params == null)
        {
            ORALogger.e(TAG, "**************************************************************************\n");
            ORALogger.e(TAG, "Invalid user parameters are passed. The map passed is null.");
            ORALogger.e(TAG, "**************************************************************************");
            return false;
        }

        /**
         * Pre-fix all keys with user name space.
         */
        Map<String, String> userParamsMap = new HashMap<String, String>();
        for(Map.Entry<String, String> entry: params.entrySet())
        {
            // Every key is put under the user namespace; for example {tier=gold} becomes
            // user.tier=gold.
            userParamsMap.put("user." + entry.getKey(), entry.getValue());
        }
        // Added after the loop; prefixed caller keys such as user.dcsuri cannot collide with these
        // two entries.
        userParamsMap.put("dcsuri", "/userParams");
        userParamsMap.put("wt.sys", "userParams");

        // The result of triggerEvent is not checked, so true only means the input was accepted and
        // handed on.
        triggerEvent("userParams", userParamsMap);

        return true;
    }
}
