// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.contracts;

import android.app.Activity;
import android.webkit.WebView;

import com.oracle.cx.mobilesdk.ORAEventMedia;
import com.oracle.cx.mobilesdk.ORAEventMeta;
import com.oracle.cx.mobilesdk.ORAProduct;
import com.oracle.cx.mobilesdk.ORAProductMeta;
import com.oracle.cx.mobilesdk.ORAVideoMeta;

import java.util.List;
import java.util.Map;

/**
 * The event triggers of ORADataCollector, plus openUrl and enableORAInWebView. Each trigger
 * returns the event's key/value map, or null when the event was rejected.
 */
public interface IORADataCollector {
    Map<String, String> triggerApplicationStartEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerApplicationEnterBackgroundEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerApplicationEnterForegroundEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerApplicationErrorEvent(String milestone, String error, Map<String, String> userEventParams);

    Map<String, String> triggerApplicationTerminateEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerActivityStartEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerActivityResumeEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerActivityPauseEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerActivityStopEvent(String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerAdClickEvent(ORAEventMeta eventMetaData, String cgid);

    Map<String, String> triggerAdClick(String cgid, Map<String, String> userEventParams);

    Map<String, String> triggerAdImpressionEvent(ORAEventMeta eventMetaData, String[] cgid);

    Map<String, String> triggerAdImpression(String[] cgid, Map<String, String> userEventParams);

    Map<String, String> triggerConversionEvent(ORAEventMeta eventMetaData, String cgid, String customEVar1);

    Map<String, String> triggerConversion(String cgid, Map<String, String> userEventParams);

    Map<String, String> triggerMediaEvent(ORAEventMeta eventMetaData, String milestone, ORAEventMedia mediaEventMetaData);

    Map<String, String> triggerMediaEvent(String cgid, String engagementDuration, String milestone, Map<String, String> userEventParams);

    Map<String, String> triggerProductEvent(ORAEventMeta eventMetaData, String type, ORAProductMeta productMetaData);

    Map<String, String> triggerProductEvent(ORAProduct product, Map<String, String> userEventParams);

    Map<String, String> triggerCartTransactionEvent(ORAEventMeta eventMetaData, String milestone, ORAProductMeta productMetaData, String otoRdId);

    Map<String, String> triggerCartEvent(List<ORAProduct> products, String transactionId, Map<String, String> userEventMap);

    Map<String, String> triggerScreenViewEvent(ORAEventMeta eventMetaData, String activityName);

    Map<String, String> triggerScreenView(String activityName, String dcsUri, Map<String, String> userEventParams);

    Map<String, String> triggerContentViewEvent(ORAEventMeta eventMetaData, String customEVar1);

    Map<String, String> triggerContentView(String cgid, String contentId, Map<String, String> userEventParams);

    Map<String, String> triggerSearchEvent(ORAEventMeta eventMetaData, String numberOfResults, String customEVar1);

    Map<String, String> triggerSearch(String searchTerm, int numberOfResult, Map<String, String> userEventParams);

    Map<String, String> triggerButtonClickEvent(ORAEventMeta eventMetaData);

    Map<String, String> triggerButtonClick(String dcsUri, String buttonName, Map<String, String> userEventParams);

    Map<String, String> triggerCustomEvent(ORAEventMeta eventMetaData);

    Map<String, String> triggerEvent(String dcsUri, Map<String, String> userEventParams);

    Map<String, String> triggerNotificationEvent(String milestone, String msgId, Map<String, String> userEventParams);

    Map<String, String> triggerDragAndDropEvent(ORAEventMeta eventMetaData);

    Map<String, String> triggerVideoLoadEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoLoadMetaEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoPlayEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoResumeEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoPauseEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoSeekEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoCompletionEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoVolumeChangeEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoQuartileEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoBeaconEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerVideoErrorEvent(ORAEventMeta eventMetaData, ORAVideoMeta videoMetaData);

    Map<String, String> triggerFragmentStartEvent(String fragName, String activityName, Map<String, String> userEventParams);

    Map<String, String> triggerFragmentResumeEvent(String fragName, String activityName, Map<String, String> userEventParams);

    Map<String, String> triggerFragmentPauseEvent(String fragName, String activityName, Map<String, String> userEventParams);

    Map<String, String> triggerFragmentStopEvent(String fragName, String activityName, Map<String, String> userEventParams);

    void openUrl(Activity fromActivity, String url);

    void enableORAInWebView(WebView webView);
}
