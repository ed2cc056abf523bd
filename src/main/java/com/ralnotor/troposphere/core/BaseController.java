package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * A controller: a module of the app, over the activity's context. Its config is the node
 * "modules.&lt;module name&gt;"; a page whose mime type it takes is shown by it: createView,
 * showView, handleResources, then its asynchronous resources (resourceDownloaded each,
 * resourcesDownloaded after all). Every jump reaches each controller's handleJump and
 * handleMetadata; action URLs of its module name reach handleAction.
 */
public abstract class BaseController<V extends View> extends Controller<V> implements WebCache.AsyncRequestListener {
    /** The config node under which each module's config lies. */
    public static final String MODULES = "modules";

    protected V view;
    public final NavigationManager manager;
    /** The page's JSON resource. */
    protected JSONObject mResources;
    /** The URL of the page shown. */
    protected String baseUrl;
    /** The URL relative resources of the page are resolved against. */
    protected String baseLocation;
    /** State of the page shown, kept by the controller. */
    protected JSONObject jumpState;

    private String mimeType;
    private final Map<String, AsyncState> asyncStates = new HashMap<>();
    private final List<String[]> queuedRequests = new ArrayList<>();
    private int pendingRequests;

    protected BaseController(NavigationManager manager) {
        super(manager.activity);
        this.manager = manager;
    }

    /** The module name: the class name lower-cased, without "Controller". */
    public String getModuleName() {
        return getClass().getSimpleName().replaceFirst("Controller$", "").toLowerCase(Locale.ENGLISH);
    }

    /** The config path of a key of this module's config. */
    public String getAddress(String key) {
        return MODULES + "." + getModuleName() + "." + key;
    }

    public TroposphereActivity getActivity() {
        return manager.activity;
    }

    /** The mime type of the page shown. */
    public String getMimeType() {
        return mimeType;
    }

    public boolean isModal() {
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        return annotation != null && annotation.isModal();
    }

    /** The preferences named by @TroposphereController, else by the module name. */
    public SharedPreferences prefs() {
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        String name = annotation == null || annotation.preferences().isEmpty() ? getModuleName() : annotation.preferences();
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Fills the config fields, then init(). */
    void setUp() throws Exception {
        fillConfigFields(this);
        fillModule();
        init();
    }

    /** Fills target's Config* annotated fields from this module's config. */
    protected void fillConfigFields(Object target) throws Exception {
        ConfigFields.fill(target, this);
    }

    /** Fills the module's config object, before init(). */
    protected void fillModule() throws Exception {
    }

    protected void init() throws Exception {
    }

    /** Shows the page of this response. */
    void open(String url, CacheResponse response) {
        baseUrl = url;
        baseLocation = response.getLocation();
        mResources = response.getJSONResources();
        mimeType = response.getContentType();
        asyncStates.clear();
        createView();
        showView();
        handleResources();
    }

    protected void createView() {
    }

    /** Puts the view on screen: as the content, or as the modal for a modal controller. */
    protected void showView() {
        if (isModal()) {
            manager.getLayoutManager().setModal(view, this, true);
        } else {
            manager.getLayoutManager().setContent(view, this);
        }
    }

    public void handleResources() {
        downloadAdditionalResources();
    }

    public boolean handleJump(CacheResponse response) {
        return false;
    }

    public void handleMetadata(JSONObject metadata, String url) {
    }

    /**
     * A tropo:// URL for the controller shown (subclasses take their own fragments); a page or
     * action URL given here is navigated to.
     */
    public void processUrl(String url) {
        if (url != null && (url.startsWith(Utils.ACTION_URL_PREFIX) || url.startsWith("http"))) {
            manager.handleUrl(url);
        }
    }

    /** An action URL of this module. */
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        CacheResponse.NOT_FOUND.notifyListener(listener);
    }

    protected void addAsynchronousRequest(String url, String name) {
        queuedRequests.add(new String[]{url, name});
    }

    /** Fetches the queued resources; resourcesDownloaded follows when all have answered. */
    protected void downloadAdditionalResources() {
        List<String[]> requests = new ArrayList<>(queuedRequests);
        queuedRequests.clear();
        pendingRequests = requests.size();
        if (requests.isEmpty()) {
            resourcesDownloaded();
            return;
        }
        for (String[] request : requests) {
            CacheRequest cacheRequest = new CacheRequest(request[0], new ResourceListener(request[1]));
            cacheRequest.setTag(getTag());
            WebCache.getInstance().get(cacheRequest);
        }
    }

    private class ResourceListener extends WebCache.AsyncRequestAdapter {
        private final String name;

        ResourceListener(String name) {
            this.name = name;
        }

        @Override
        public void processResponse(CacheResponse response) {
            String type = response.getContentType();
            response.value = type != null && type.contains("json") ? response.getJSONResources() : response.getStringValue();
        }

        @Override
        public void requestFinished(CacheResponse response) {
            answered(response, true);
        }

        @Override
        public void requestFailed(CacheResponse response) {
            answered(response, false);
        }

        private void answered(CacheResponse response, boolean ok) {
            AsyncState state = new AsyncState();
            state.value = ok ? response.value : null;
            state.response = response;
            asyncStates.put(name, state);
            if (ok) {
                resourceDownloaded(response);
            } else {
                TropoLogger.w(TAG, "%s failed: %d", response.getURL(), response.getStatusCode());
            }
            if (--pendingRequests == 0) {
                resourcesDownloaded();
            }
        }
    }

    /** What the resource of that name brought; null when it was never requested. */
    public AsyncState getAsyncState(String name) {
        return asyncStates.get(name);
    }

    protected void resourceDownloaded(CacheResponse response) {
    }

    protected void resourcesDownloaded() {
    }

    /** Stops the page's requests; subclasses also drop the page's view. */
    public void cancelDownloadingResources() {
        WebCache.getInstance().cancelAll(getTag());
        queuedRequests.clear();
        pendingRequests = 0;
    }

    @Override
    public void requestFinished(CacheResponse response) {
    }

    /** A failed request of the page: its error is shown. */
    @Override
    public void requestFailed(CacheResponse response) {
        showInErrorHandler(response);
    }

    @Override
    public void processResponse(CacheResponse response) {
    }

    /** Shows the error of a response as a message (from any thread). */
    protected void showInErrorHandler(CacheResponse response) {
        String message = getErrorMessage(response);
        post(() -> manager.getLayoutManager().showHudMessage(null, message));
    }

    /** The configured text for the response's status (lang.error.http.CODE, else .other). */
    protected String getErrorMessage(CacheResponse response) {
        int code = response == null ? 599 : response.getStatusCode();
        Object text = Config.opt("lang.error.http." + code);
        return text != null ? text.toString() : Config.getString("lang.error.http.other");
    }

    /** An HTML page showing the error of a response. */
    protected String getErrorString(CacheResponse response) {
        return "<html><body><p class=\"error\">" + android.text.TextUtils.htmlEncode(String.valueOf(getErrorMessage(response)))
                + "</p></body></html>";
    }

    public String renderTemplate(String template) {
        return renderTemplate(template, null);
    }

    public String renderTemplate(String template, Map<String, ?> context) {
        return Utils.renderTemplate(template, context);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T inflate(int layoutId) {
        return (T) getLayoutInflater().inflate(layoutId, getParentView(), false);
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }

    /** The container the controller's views are shown in. */
    public ViewGroup getParentView() {
        return manager.getLayoutManager().getContentView();
    }

    public void destroyView(View view) {
        destroyView(view, true);
    }

    /** Releases a view tree (its web views); removeFromParent also takes it off the screen. */
    public void destroyView(View view, boolean removeFromParent) {
        if (view == null) {
            return;
        }
        if (removeFromParent && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                destroyView(group.getChildAt(i), false);
            }
        }
    }

    /** Blanks an HtmlView. */
    public void clearData(HtmlView htmlView) {
        htmlView.loadDataWithBaseUrl(null, "");
    }

    public void loadData(String baseUrl, HtmlView htmlView, String html) {
        htmlView.loadDataWithBaseUrl(baseUrl, html);
    }

    public void post(Runnable runnable) {
        TroposphereActivity.handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        TroposphereActivity.handler.postDelayed(runnable, delayMillis);
    }

    public void logf(String format, Object... args) {
        TropoLogger.d(TAG, format, args);
    }
}
