/*
 * Builds each listed controller, indexes it by module name and by mime type, and routes URLs.
 * handleUrl sends action URLs to WebCache, tropo: URLs to the current controller, http(s) URLs
 * that are not local storage to jump, and every other URL to the external opener. jump fetches the
 * page, and show picks a controller by content type, lets every controller see the jump and its
 * metadata, then replaces either the modal or the content before calling open. A stack of content
 * URLs backs goBack. dispatchAction splits an action URL into module and action and answers the
 * request through the matching handler.
 */
package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * Creates the app's controllers and navigates: a page URL is fetched and the controller of its
 * mime type shows it; a tropo:// URL goes to the controller shown; an action URL
 * (Utils.createActionUrl) to its module's controller or action handler, which answers its
 * listener. A page no controller takes is an external jump.
 */
public class NavigationManager implements WebCache.ActionDispatcher {
    private static final String TAG = "NavigationManager";
    private static final String MODULE_NAME = "navigationmanager";
    /** CacheResponse.state of a jump shown as a modal. */
    public static final String TRANSITION_MODAL = "modal";

    /** The listener an action answers. */
    public interface ActionRequestListener extends WebCache.AsyncRequestListener {
    }

    public final TroposphereActivity activity;
    private final LayoutManager layoutManager;
    private final UrlFilter urlFilter;
    private final List<BaseController<?>> controllers = new ArrayList<>();
    private final Map<String, BaseController<?>> controllersByMimeType = new HashMap<>();
    private final Map<String, BaseController<?>> controllersByModule = new HashMap<>();
    private final Map<String, ActionHandler> actionHandlers = new HashMap<>();
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private BaseController<?> contentController;
    private CacheRequest jumpRequest;
    private AdHandler<?> adHandler;

    /** Creates the listed controllers (each one's config filled, then init()). */
    public NavigationManager(TroposphereActivity activity, LayoutManager layoutManager, List<Class<? extends BaseController>> controllerClasses) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        this.urlFilter = new UrlFilter(activity);
        layoutManager.setNavigationManager(this);
        WebCache.getInstance().setActionDispatcher(this);
        // Controllers are created between setOwner(this) and setOwner(null), so the owner is set
        // only while their construction, setUp and registration run.
        NotificationCenter.setOwner(this);
        for (Class<? extends BaseController> c : controllerClasses) {
            try {
                // Each class needs a public constructor taking a NavigationManager, since
                // getConstructor finds only public ones. A failure in construction, setUp (config
                // fill, init) or register logs the error and leaves only that class out; the rest
                // still load.
                BaseController<?> controller = c.getConstructor(NavigationManager.class).newInstance(this);
                controller.setUp();
                register(controller);
            } catch (Exception e) {
                TropoLogger.e(TAG, e, "%s is left out", c.getSimpleName());
            }
        }
        NotificationCenter.setOwner(null);
    }

    private void register(BaseController<?> controller) {
        controllers.add(controller);
        controllersByModule.put(controller.getModuleName(), controller);
        TroposphereController annotation = controller.getClass().getAnnotation(TroposphereController.class);
        if (annotation != null) {
            // Both mimeTypes and mimeType count, and empty strings are skipped. A later controller
            // that claims a type or module name already taken replaces the earlier one in the map,
            // so list order decides.
            List<String> types = new ArrayList<>(Arrays.asList(annotation.mimeTypes()));
            types.add(annotation.mimeType());
            for (String type : types) {
                if (!type.isEmpty()) {
                    controllersByMimeType.put(type, controller);
                }
            }
        }
        NotificationCenter.bind(controller);
    }

    public List<BaseController<?>> getControllers() {
        return controllers;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public UrlFilter getUrlFilter() {
        return urlFilter;
    }

    /** The ad service's handler, set by the ads module. */
    public AdHandler<?> getAdHandler() {
        return adHandler;
    }

    public void setAdHandler(AdHandler<?> adHandler) {
        this.adHandler = adHandler;
    }

    /** Action URLs of that module name go to the handler. */
    public void addActionHandler(String moduleName, ActionHandler handler) {
        actionHandlers.put(moduleName, handler);
    }

    /** The controller whose page is on top: the modal's, else the content's. */
    public BaseController<?> getCurrentController() {
        BaseController<?> modal = layoutManager.getModalController();
        return modal != null ? modal : contentController;
    }

    public void handleUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith(Utils.ACTION_URL_PREFIX)) {
            // The request's answer goes to an adapter, so only the action's effects matter. This
            // manager is WebCache's action dispatcher from the constructor on.
            WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter()));
        } else if (url.startsWith("tropo:")) {
            BaseController<?> current = getCurrentController();
            if (current != null) {
                current.processUrl(url);
            }
        } else if ((url.startsWith("http:") || url.startsWith("https:")) && !Localstorage.isLocalstorageUrl(url)) {
            jump(url, true);
        } else {
            externalJump(url);
        }
    }

    private void jump(String url, boolean addToHistory) {
        NotificationCenter.postNotification("navigation.before_jump", "url", url);
        // A new jump cancels the one still pending, if any.
        if (jumpRequest != null) {
            jumpRequest.cancel();
        }
        jumpRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void processResponse(CacheResponse response) {
                // The resources are parsed here, before requestFinished hands the response to
                // show.
                response.getJSONResources();
            }

            @Override
            public void requestFinished(CacheResponse response) {
                show(url, response, addToHistory);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                BaseController<?> current = getCurrentController();
                if (current != null) {
                    current.showInErrorHandler(response);
                } else {
                    layoutManager.showHudMessage(null, "Error " + response.getStatusCode());
                }
            }
        });
        jumpRequest.setTag(TAG);
        WebCache.getInstance().get(jumpRequest);
    }

    private void show(String url, CacheResponse response, boolean addToHistory) {
        BaseController<?> controller = controllersByMimeType.get(response.getContentType());
        // A content type that no controller claims, or a page without JSON resources, is opened
        // externally instead.
        if (controller == null || response.getJSONResources() == null) {
            externalJump(url);
            return;
        }
        boolean modal = controller.isModal();
        // The state is set before handleJump, so every controller can test it with
        // LayoutManager.isTransitionModal.
        response.state = modal ? TRANSITION_MODAL : null;
        // This iterates a copy, so changes to the list during the calls do not disturb the loop.
        for (BaseController<?> c : new ArrayList<>(controllers)) {
            c.handleJump(response);
        }
        JSONObject metadata = response.getMetadata();
        for (BaseController<?> c : new ArrayList<>(controllers)) {
            c.handleMetadata(metadata, url);
        }
        // A modal jump leaves the content controller and the history as they are; only the
        // previous modal's requests stop, and setModal swaps the view. A content jump closes any
        // modal, stops the old content controller's requests, and pushes the URL unless this is a
        // back step.
        if (modal) {
            BaseController<?> previous = layoutManager.getModalController();
            if (previous != null) {
                previous.cancelDownloadingResources();
            }
        } else {
            layoutManager.removeModal();
            if (contentController != null) {
                contentController.cancelDownloadingResources();
            }
            contentController = controller;
            if (addToHistory) {
                history.push(url);
            }
            Object title = metadata.get("title");
            if (title != null && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title.toString());
            }
        }
        // open runs after the cancelling, so when the same controller shows the next page, its
        // fresh requests are not cancelled.
        controller.open(url, response);
    }

    private void externalJump(String url) {
        NotificationCenter.postNotification("navigation.external_jump", "url", url);
        urlFilter.openExternalUrl(url);
    }

    /** Back: closes the modal, else goes to the previous page, else leaves the app. */
    public void backPressed() {
        // Either a modal controller or a showing dialog counts, so a dialog left without a
        // controller still closes on back.
        if (layoutManager.getModalController() != null || layoutManager.isModalShown()) {
            layoutManager.removeModal();
        } else if (!goBack()) {
            activity.finish();
        }
    }

    /** Shows the previous page again; false when there is none. */
    public boolean goBack() {
        // The head of the history is the page shown, so with fewer than two entries there is
        // nothing behind it. For example, [c, b, a]: pop drops c, then b is fetched again without
        // a push, leaving [b, a].
        if (history.size() < 2) {
            return false;
        }
        history.pop();
        jump(history.peek(), false);
        return true;
    }

    @Override
    public void dispatchAction(CacheRequest request) {
        // For example, the prefix followed by "share/post?id=3" gives module "share" and action
        // "post". "share" alone gives an empty action, and "a/b/c" gives action "b/c" because the
        // split is limited to two parts.
        String path = request.getUrl().substring(Utils.ACTION_URL_PREFIX.length());
        int query = path.indexOf('?');
        String[] parts = (query < 0 ? path : path.substring(0, query)).split("/", 2);
        String module = parts[0];
        String action = parts.length > 1 ? parts[1] : "";
        JSONObject params = Utils.getActionParams(request.getUrl());
        // Both outcomes go to request.deliver, while processResponse is passed on to the request's
        // own listener when there is one.
        ActionRequestListener listener = new ActionRequestListener() {
            @Override
            public void requestFinished(CacheResponse response) {
                request.deliver(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                request.deliver(response);
            }

            @Override
            public void processResponse(CacheResponse response) {
                if (request.getListener() != null) {
                    request.getListener().processResponse(response);
                }
            }
        };
        BaseController<?> controller = controllersByModule.get(module);
        ActionHandler handler = actionHandlers.get(module);
        try {
            // The manager's own module name is checked first, then a controller, then a handler. A
            // controller therefore shadows a handler added under the same module name.
            if (MODULE_NAME.equals(module)) {
                handleAction(action, listener);
            } else if (controller != null) {
                controller.handleAction(action, params, request.getTag(), listener);
            } else if (handler != null) {
                handler.handleAction(action, params, request.getTag(), listener);
            } else {
                CacheResponse.NOT_FOUND.notifyListener(listener);
            }
        } catch (RuntimeException e) {
            // An action that refuses its parameters by throwing is answered as a bad request.
            TropoLogger.e(TAG, e, "%s refused", request.getUrl());
            // Only a RuntimeException is caught, and its 400 answer goes straight to deliver, not
            // through the listener.
            request.deliver(new CacheResponse(request.getUrl(), null, 400));
        }
    }

    private void handleAction(String action, ActionRequestListener listener) {
        if ("invalidate_view_caches".equals(action)) {
            WebCache.getInstance().clear();
            CacheResponse.OK.notifyListener(listener);
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener);
        }
    }

    /** Drops the messages of the controllers and their helpers, and their requests (the activity is gone). */
    public void destroy() {
        // Only requests tagged with TAG, the page jumps, stop here; each controller's own requests
        // stop in the loop below.
        WebCache.getInstance().cancelAll(TAG);
        WebCache.getInstance().setActionDispatcher(null);
        NotificationCenter.unbind(this);
        for (BaseController<?> c : controllers) {
            NotificationCenter.unbind(c);
            c.cancelDownloadingResources();
        }
    }
}
