/*
 * Runs the app as a scripted session under Robolectric. start() reads newline-separated steps from
 * the start.steps system property, and an optional leading launch: step picks a VIEW intent. It
 * builds the activity, then for the start and for each step calls run, settle and report in that
 * order. run turns a verb:argument step into a UI or app action, and settle advances the main
 * looper until the StubServer log and the looper stop changing. report prints what is new since
 * the last report, using the counters logSeen, toastsSeen and prestitialsSeen, the notifications
 * list and the pending fetches to track what it has already printed.
 */
package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The start command (./start, see README): starts the stand-in server, launches the app under
 * Robolectric, runs the steps given in -Dstart.steps (one a line) and prints what the screen holds
 * after the start and each step. Output also goes to target/start/output.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
    /**
     * Every file the run writes goes under this directory, relative to the working directory:
     * output.txt, web-N-M.html and screen-N.png.
     */
    private final File out = new File("target/start");
    private StubServer server;
    private ActivityController<? extends Activity> app;
    private PrintStream print;
    /**
     * Number of server log lines that earlier reports already printed; report prints from this
     * index on, then moves it to the log's current size.
     */
    private int logSeen;
    /**
     * Toast count at the last report; a report prints the latest toast only when the count has
     * grown since then.
     */
    private int toastsSeen;
    /**
     * Number of reports so far, incremented at the start of each report, so the start report is 1
     * and writes web-1-*.html and screen-1.png.
     */
    private int screen;
    /**
     * Starts at the show count when the object is built, so shows from before this run are never
     * reported.
     */
    private int prestitialsSeen = InterstitialAd.getShowCount();
    /**
     * Messages heard since the last report, each as name plus extra; report prints and then clears
     * them.
     */
    private final List<String> notifications = new ArrayList<>();
    /** The answers of the fetch: steps not printed yet; the one asked by the current step. */
    private final List<AtomicReference<CacheResponse>> fetches = new ArrayList<>();
    /**
     * Cleared by every report, so fetch: pending is printed only in the report of the step that
     * asked.
     */
    private AtomicReference<CacheResponse> stepFetch;

    /**
     * Called through NotificationCenter for any message name, because start registers it with the
     * pattern "*"; it only records, and printing waits for report.
     */
    public void onMessage(NotificationCenter.AppMessage message) {
        notifications.add(message.name + " " + message.extra);
    }

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // The stream flushes on each println, so output.txt keeps every line written even if a
        // later step throws before close.
        print = new PrintStream(new FileOutputStream(new File(out, "output.txt")), true, "UTF-8");
        server = new StubServer();
        // Set before the activity is built, so the config the app loads comes from the server just
        // started.
        System.setProperty(Config.INITIAL_URL_SETTING, server.configUrl());
        NotificationCenter.addObserver(this, "*", "onMessage");
        List<String> steps = new ArrayList<>();
        // Blank lines are dropped and the others trimmed; with the property unset, the default
        // empty string splits into one empty piece, so steps stays empty and only the start is
        // reported.
        for (String step : System.getProperty("start.steps", "").split("\n")) {
            if (!step.trim().isEmpty()) {
                steps.add(step.trim());
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Only the first step may be launch:. Its URL, with @BASE@ replaced by the server's base,
        // becomes the data of a VIEW intent, and the step is removed so the loop below does not
        // run it; launch:@BASE@/pages/x.json opens the server's /pages/x.json.
        if (!steps.isEmpty() && steps.get(0).startsWith("launch:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(steps.remove(0).substring("launch:".length()).replace("@BASE@", server.base())));
        }
        intent.setClassName("com.ralnotor.troposphere.mycme", "com.ralnotor.troposphere.mycme.TroposphereActivity");
        // setup() takes the activity through create, start and resume, so it is visible before the
        // first settle and report.
        app = Robolectric.buildActivity(com.ralnotor.troposphere.mycme.TroposphereActivity.class, intent).setup();
        // Registers apps on the simulated device for photo requests and PDF VIEW intents; the
        // camera, pick and cancel steps answer through them.
        DeviceApps.installPhotoApps(app.get());
        DeviceApps.install(app.get(), "pdfviewer", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        settle();
        report("start");
        // Every step is followed by settle, so its report shows the state once the app's work has
        // gone quiet or 20 s have passed.
        for (String step : steps) {
            run(step);
            settle();
            report(step);
        }
        app.pause().stop().destroy();
        server.stop();
        print.close();
    }

    private void run(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1).replace("@BASE@", server.base());
        switch (verb) {
            case "open":
                // visibleHtmlViews lists the topmost dialog's views first, so a showing dialog's
                // web view gets the URL as a tapped link. With no visible HtmlView, the URL goes
                // straight to the navigation manager.
                HtmlView view = visibleHtmlViews().isEmpty() ? null : visibleHtmlViews().get(0);
                if (view == null) {
                    ((TroposphereActivity) app.get()).getNavigationManager().handleUrl(arg);
                } else {
                    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, arg);
                }
                break;
            case "fetch":
                // answered now or in a later step (e.g. take_photo, once the photo is picked)
                AtomicReference<CacheResponse> answer = new AtomicReference<>();
                stepFetch = answer;
                fetches.add(answer);
                // Only the answer holder is kept; report prints the answer once it is set, however
                // many steps later that happens.
                WebCache.getInstance().get(new CacheRequest(arg, TestSupport.answerTo(answer::set)));
                break;
            case "menu":
                // Titles must match exactly, and submenus are searched too; when nothing matches,
                // a line is printed and the step does nothing.
                Menu menu = ((NavigationView) app.get().findViewById(R.id.navigation_view)).getMenu();
                MenuItem item = findItem(menu, arg);
                if (item == null) {
                    print.println("menu: no item " + arg);
                } else {
                    menu.performIdentifierAction(item.getItemId(), 0);
                }
                break;
            case "back":
                app.get().onBackPressed();
                break;
            case "dialog":
                // Only the latest dialog is searched, and button labels match ignoring case.
                Dialog dialog = ShadowDialog.getLatestDialog();
                Button button = dialog == null ? null : findButton(dialog.getWindow().getDecorView(), arg);
                if (button == null) {
                    print.println("dialog: no button " + arg);
                } else {
                    button.performClick();
                }
                break;
            case "background":
                // foreground uses restart then resume, which follow a stop, so it belongs after a
                // background step.
                app.pause().stop();
                break;
            case "foreground":
                app.restart().resume();
                break;
            case "login":
                // the login page (env login_url), then the redirect its sign-in gives for that user
                ((TroposphereActivity) app.get()).getNavigationManager().handleUrl(Environment.env.getString("login_url"));
                // Settling between the two calls lets the login page's view exist before it is
                // taken as the first visible HtmlView.
                settle();
                HtmlView form = visibleHtmlViews().get(0);
                // The argument becomes the SubscriberId in the redirect's fragment, delivered as a
                // link tapped in the login form.
                shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, server.base() + "/ti/web/signed_in#SuccessfulLogin?SubscriberId=" + arg);
                break;
            case "camera":
            case "pick":
            case "cancel":
                // The argument is a file path handed to the pending request; when no such request
                // is pending, a line is printed instead.
                if (!DeviceApps.answer(app.get(), verb, new File(arg))) {
                    print.println(verb + ": no such request pending");
                }
                break;
            case "wait":
                // Moves the looper clock forward by the argument in seconds, running tasks due in
                // that time; an argument that is not a number throws NumberFormatException out of
                // start.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "wifi":
                shadowOf(app.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                                NetworkInfo.State.CONNECTED));
                break;
            case "installed":
                // Stores first_run in milliseconds as now minus the argument in seconds, so
                // installed:86400 puts it one day back.
                Environment.env.put("first_run", System.currentTimeMillis() - Long.parseLong(arg) * 1000);
                break;
            default:
                // An unknown verb is printed and the run goes on with the next step.
                print.println("unknown step: " + step);
        }
    }

    /**
     * Depth-first in menu order: an item's own title is checked before its submenu, and the first
     * match wins; String.valueOf turns a null title into "null".
     */
    private MenuItem findItem(Menu menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches ignoring case;
     * unlike collect, it does not skip hidden views.
     */
    private Button findButton(View view, String label) {
        if (view instanceof Button && label.equalsIgnoreCase(String.valueOf(((Button) view).getText()))) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the server and the looper are quiet for a while. */
    private void settle() {
        int quiet = 0;
        // -1 never equals a log size, so the first round is never counted as quiet.
        int lastLog = -1;
        long end = System.currentTimeMillis() + 20000;
        // Fifteen consecutive quiet rounds end the loop, so even an idle app settles for about 15
        // rounds of 50 ms looper time plus 50 ms real sleep each. The 20 s wall-clock limit ends
        // it if the app keeps busy.
        while (quiet < 15 && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock and runs delayed tasks that fall due, while the
            // real sleep below gives the server and other threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            int size = server.log().size();
            // A round is quiet only when the log size is unchanged and the looper has nothing
            // left; any new log line or pending task resets the count to 0.
            quiet = size == lastLog && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            lastLog = size;
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity window comes first, then each showing dialog's window in the order shown,
     * without duplicates.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(app.get().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !roots.contains(d.getWindow().getDecorView())) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /**
     * Walks the roots from last to first, so HtmlViews of the most recently shown dialog come
     * before those of the activity.
     */
    private List<HtmlView> visibleHtmlViews() {
        List<HtmlView> views = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), views);
        }
        return views;
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, and an HtmlView's own children are not
     * searched.
     */
    private void collect(View view, List<HtmlView> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof HtmlView) {
            views.add((HtmlView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * Prints one block headed by == and the step. Answered fetches are printed and dropped from
     * the list, while unanswered ones stay for later reports; only the current step's unanswered
     * fetch prints pending.
     */
    private void report(String step) throws Exception {
        screen++;
        print.println("== " + step);
        for (Iterator<AtomicReference<CacheResponse>> it = fetches.iterator(); it.hasNext(); ) {
            AtomicReference<CacheResponse> answer = it.next();
            if (answer.get() != null) {
                print.println("fetch: " + answer.get().getStatusCode() + " " + answer.get().getStringValue());
                it.remove();
            } else if (answer == stepFetch) {
                print.println("fetch: pending");
            }
        }
        stepFetch = null;
        Activity activity = app.get();
        // The action bar's title is preferred when the activity has an action bar; otherwise the
        // activity's own title is used.
        CharSequence title = activity instanceof TroposphereActivity && ((TroposphereActivity) activity).getSupportActionBar() != null
                ? ((TroposphereActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        print.println("title: " + title);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        if (navigation != null) {
            printMenu(navigation.getMenu(), "");
        }
        int web = 0;
        for (HtmlView view : visibleHtmlViews()) {
            ShadowWebView shadow = shadowOf(view);
            ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
            String html = data == null ? "" : data.data;
            // Content loaded with a base URL shows that URL and its HTML; otherwise the last
            // loaded URL is shown with empty HTML.
            String url = data == null ? shadow.getLastLoadedUrl() : data.baseUrl;
            // Names combine the report number and the view's position, so the second web view in
            // the third report goes to web-3-2.html.
            File file = new File(out, "web-" + screen + "-" + (++web) + ".html");
            Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
            print.println("web: " + url + " (" + file + ")");
            String[] lines = html.split("\n");
            // Only the first 12 lines reach the output; the file holds the full HTML.
            for (int i = 0; i < Math.min(12, lines.length); i++) {
                print.println("web:   " + lines[i]);
            }
        }
        if (activity instanceof TroposphereActivity) {
            LayoutManager layout = ((TroposphereActivity) activity).getNavigationManager().getLayoutManager();
            for (LayoutManager.DOCKABLE_POSITION position : LayoutManager.DOCKABLE_POSITION.values()) {
                // Each dock position is looked up for the current modal mode; only AdManagerAdView
                // ads are printed, with the AdMob extras of their last request.
                View dock = layout.getDockableView(position, layout.isModalMode());
                View ad = dock instanceof AdContainer ? ((AdContainer) dock).getAdView() : null;
                if (ad instanceof AdManagerAdView) {
                    print.println("ad: " + position + " " + ((AdManagerAdView) ad).getAdUnitId() + " " + ((AdManagerAdView) ad).getAdSize()
                            + " " + extras(((AdManagerAdView) ad).getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class)));
                }
            }
        }
        // Only the most recent show is printed, even if several happened since the last report.
        if (InterstitialAd.getShowCount() > prestitialsSeen) {
            InterstitialAd ad = InterstitialAd.getLastShown();
            print.println("prestitial: " + ad.getAdUnitId() + " " + extras(ad.getRequest().getNetworkExtrasBundle(AdMobAdapter.class)));
        }
        prestitialsSeen = InterstitialAd.getShowCount();
        // The LinkedHashSet drops repeated entries of a dialog and keeps the order in which they
        // were shown.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                String texts = texts(dialog.getWindow().getDecorView());
                print.println("dialog: " + (texts.isEmpty() ? "(no texts)" : texts));
            }
        }
        // the activities the app started (other apps), oldest first; a chooser shows the intent it carries
        List<Intent> started = new ArrayList<>();
        // Each call removes the intent it returns, so every started intent is reported once;
        // inserting at the front reverses the order in which they come out.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            // For a chooser, the carried EXTRA_INTENT is printed, preceded by the chooser's own
            // text extras.
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            print.println("intent: " + (shown == intent ? "" : "chooser " + textExtras(intent) + " of ")
                    + shown.getAction() + " type=" + shown.getType() + " data=" + shown.getData() + " " + textExtras(shown));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            print.println("hud: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
        for (String n : notifications) {
            print.println("notification: " + n);
        }
        notifications.clear();
        // Only the lines added since the previous report are printed.
        List<String> log = server.log();
        for (int i = logSeen; i < log.size(); i++) {
            print.println("server: " + log.get(i));
        }
        logSeen = log.size();
        View decor = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, and a bitmap needs positive
        // dimensions, so no screenshot is taken then.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(out, "screen-" + screen + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            print.println("screenshot: " + png);
        }
    }

    /**
     * Keeps only CharSequence extras, as strings; an intent without extras gives an empty object.
     */
    private static JSONObject textExtras(Intent intent) {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        for (String key : bundle == null ? List.<String>of() : bundle.keySet()) {
            if (bundle.get(key) instanceof CharSequence) {
                extras.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return extras;
    }

    /**
     * Copies every key with its value unchanged; a null bundle gives an empty object.
     */
    private static JSONObject extras(Bundle bundle) {
        JSONObject extras = new JSONObject();
        for (String key : bundle == null ? List.<String>of() : bundle.keySet()) {
            extras.put(key, bundle.get(key));
        }
        return extras;
    }

    /**
     * Each submenu level adds two spaces of indent. The text in an item's action view becomes a
     * badge in brackets, and a checked item is marked (selected), for example "menu:   Inbox [3]
     * (selected)".
     */
    private void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View action = item.getActionView();
            String badge = action == null ? "" : texts(action).trim();
            print.println("menu: " + indent + item.getTitle() + (badge.isEmpty() ? "" : " [" + badge + "]")
                    + (item.isChecked() ? " (selected)" : ""));
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }

    /**
     * Collects the text of visible TextViews, Buttons included, in tree order, each as [text]
     * followed by a space; empty texts and hidden subtrees add nothing.
     */
    private String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null || text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
