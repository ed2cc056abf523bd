/*
 * Starts the app in two phases: startApp sets up the toolbar and drawer on the main thread and
 * loads the config on a worker thread, and onConfigLoaded, posted back through the static
 * main-thread handler, builds the layout and navigation managers and hands the launch intent to
 * processLink. Until that succeeds navigationManager stays null, so onNewIntent, onBackPressed and
 * onDestroy check it first. The lifecycle callbacks track foreground and stopped state and post
 * app.* notifications. Activity and permission results are passed on by request code to handlers
 * that other code registers.
 */
package com.ralnotor.troposphere;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.PermissionHandler;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.List;

import org.jsonmap.JSONObject;

/**
 * The app's activity: loads the config from the initial URL, builds the main layout and the
 * controllers (listed by the app's ControllerRegistry), then opens the launch link or the
 * config's start_url. Posts the app's lifecycle messages.
 */
public class TroposphereActivity extends BaseActivity {
    private static final String TAG = "TroposphereActivity";
    /** Runs work on the main thread. */
    public static Handler handler;

    /**
     * Created in startApp, then kept in step with the drawer by onPostCreate and
     * onConfigurationChanged.
     */
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Null until the config has loaded, and stays null if it fails to load.
     */
    protected NavigationManager navigationManager;
    /**
     * Keyed by request code; registering the same code again replaces the earlier handler, and an
     * entry stays until clearResultHandler removes it.
     */
    private final SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<>();
    /**
     * Keyed by request code; a later handler for the same code replaces the earlier one.
     */
    private final SparseArray<PermissionHandler> permissionHandlers = new SparseArray<>();
    private BackHandler modalBackHandler;
    /**
     * True between onResume and onPause.
     */
    private boolean foreground;
    /**
     * Set only when the activity stops without finishing, so the next onStart can tell a return
     * from the background apart from the first start.
     */
    private boolean stopped;
    /**
     * Makes app.launch post once per activity, although onStartUrlReady runs again for each new
     * link.
     */
    private boolean launched;
    private boolean prestitialAllowed = true;

    @Override
    void startApp() {
        // Must exist before the config thread starts, because that thread posts its result through
        // it.
        handler = new Handler(getMainLooper());
        setContentView(layoutResId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Loading runs off the main thread, and its result is posted back so views are touched
        // only on the main thread.
        new Thread(() -> {
            boolean loaded = Config.load(Config.getInitialUrl());
            handler.post(() -> onConfigLoaded(loaded));
        }).start();
    }

    private void onConfigLoaded(boolean loaded) {
        // The activity may have been destroyed while the config was loading.
        if (isDestroyed()) {
            return;
        }
        // Built even when loading failed, so that the failure message has somewhere to show.
        LayoutManager layoutManager = new LayoutManager(this, findViewById(R.id.content_frame), findViewById(R.id.navigation_view),
                findViewById(R.id.dock_top), findViewById(R.id.dock_bottom));
        if (!loaded) {
            layoutManager.showHudMessage(null, "The app's configuration could not be loaded.");
            return;
        }
        // Only reached on a successful load.
        navigationManager = new NavigationManager(this, layoutManager, controllerClasses());
        JSONObject menu = Config.getJSONObject("basement_menu");
        // The drawer items react to taps only when the config has a basement_menu object.
        if (menu != null) {
            NavigationView navigationView = layoutManager.getNavigationView();
            navigationView.setNavigationItemSelectedListener(
                    new DrawerMenu(menu, navigationManager, findViewById(R.id.drawer_layout), navigationView));
        }
        // getIntent may already hold a newer intent that onNewIntent stored while the config
        // loaded, so that intent's link is the one opened.
        processLink(getIntent(), getIntent().getData(), null);
    }

    /** The app's controllers: the static CONTROLLERS list of its package's ControllerRegistry. */
    @SuppressWarnings("unchecked")
    private List<Class<? extends BaseController>> controllerClasses() {
        try {
            // Looks up the class named by the package name plus ".ControllerRegistry" and reads
            // its static CONTROLLERS field, hence get(null). The cast is unchecked, so wrong
            // element types only fail later, where they are used.
            return (List<Class<? extends BaseController>>) Class.forName(getPackageName() + ".ControllerRegistry")
                    .getField("CONTROLLERS").get(null);
        } catch (ReflectiveOperationException e) {
            TropoLogger.e(TAG, e, "No controller registry");
            // With no registry, the navigation manager gets no controllers; the error is logged,
            // not thrown.
            return List.of();
        }
    }

    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    String getJumpUrl(Intent intent, Uri uri) {
        // Only the intent's data URI counts here; a null URI gives a null jump URL, which
        // onStartUrlReady turns into start_url.
        return uri == null ? null : uri.toString();
    }

    /** Opens the jump URL; the initial URL (the config's) stands for the config's start_url. */
    @Override
    void onStartUrlReady(Intent intent, String jumpUrl, Object data) {
        if (!launched) {
            launched = true;
            NotificationCenter.postNotification("app.launch", launchData(intent, jumpUrl));
        }
        // Example: a null jump URL, or one equal to the initial config URL, is replaced by the
        // config's start_url before it is handled.
        if (jumpUrl == null || jumpUrl.equals(Config.getInitialUrl())) {
            jumpUrl = Config.getURL("start_url");
        }
        navigationManager.handleUrl(jumpUrl);
    }

    /** The launch's data: the intent's extras, and the link's query parameters under deep_link. */
    private static JSONObject launchData(Intent intent, String jumpUrl) {
        JSONObject data = new JSONObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra is stored as its String.valueOf text, so a null extra becomes
                // "null".
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        Uri link = jumpUrl == null ? null : Uri.parse(jumpUrl);
        // Only a link with a query adds deep_link. For a link ending in ?a=1&b=2, query_params is
        // {a:"1", b:"2"}; a repeated name keeps only its first value.
        if (link != null && link.getQuery() != null) {
            JSONObject params = new JSONObject();
            for (String name : link.getQueryParameterNames()) {
                params.put(name, link.getQueryParameter(name));
            }
            data.put("deep_link", new JSONObject("url", jumpUrl, "query_params", params));
        }
        return data;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this intent from now on, including in onConfigLoaded if
        // the config is still loading.
        setIntent(intent);
        // Before the managers exist the link is not opened here; onConfigLoaded opens it later
        // from the stored intent.
        if (navigationManager != null) {
            processLink(intent, intent.getData(), null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stopped) {
            stopped = false;
            NotificationCenter.postNotification("app.launch_from_background");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An activity that is finishing does not count as going to the background; onDestroy posts
        // app.exit for it instead.
        if (!isFinishing()) {
            stopped = true;
            NotificationCenter.postNotification("app.exit_to_background");
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.postNotification("app.exit");
        if (navigationManager != null) {
            navigationManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, is reported as portrait.
        NotificationCenter.postNotification("app.orientation_changed", "orientation",
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isPrestitialAllowed() {
        return prestitialAllowed;
    }

    public void setPrestitialAllowed(boolean prestitialAllowed) {
        this.prestitialAllowed = prestitialAllowed;
    }

    /** Back while a modal is shown goes to this handler (null: the modal closes). */
    public void setModalBackHandler(BackHandler handler) {
        modalBackHandler = handler;
    }

    @Override
    public void onBackPressed() {
        // Before the config has loaded, Back does what the platform does by default. A modal with
        // no handler set falls through to navigationManager.backPressed.
        if (navigationManager == null) {
            super.onBackPressed();
        } else if (navigationManager.getLayoutManager().isModalShown() && modalBackHandler != null) {
            modalBackHandler.backPressed();
        } else {
            navigationManager.backPressed();
        }
    }

    public void addActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        resultHandlers.put(requestCode, handler);
    }

    public void clearResultHandler(int requestCode) {
        resultHandlers.remove(requestCode);
    }

    public void addPermissionHandler(int requestCode, PermissionHandler handler) {
        permissionHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unknown codes are ignored. A handler stays registered after it runs, until
        // clearResultHandler removes it.
        ActivityResultHandler resultHandler = resultHandlers.get(requestCode);
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // As with results, an unknown code is ignored and the handler stays registered.
        PermissionHandler permissionHandler = permissionHandlers.get(requestCode);
        if (permissionHandler != null) {
            permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
