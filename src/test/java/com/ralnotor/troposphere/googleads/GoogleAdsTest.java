/*
 * Robolectric tests for the googleads module. They cover banners docked from a page's ad metadata,
 * the choice of size and ad unit, an HTML banner template, targeting tags from a tag service, and
 * the prestitial interstitial. start() launches the app and puts targeting tags into Environment.
 * docked() and banner() read the ad view in the AdContainer at a dock position, and reload() posts
 * google_ads.load and waits for a new view. send() issues googleads action URLs whose responses
 * are queued in answers for answer() to take in order. idle() advances the main looper's clock.
 */
package com.ralnotor.troposphere.googleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager.DOCKABLE_POSITION;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.HtmlView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ForesiteService;
import stubserver.StubServer;

/** Banners docked from page metadata, Foresite tags and the prestitial (module config googleads.json). */
@RunWith(RobolectricTestRunner.class)
public class GoogleAdsTest extends AppTestBase {
    /**
     * Base ad unit; suffixes such as /course, /quiz and /prestitial are appended to it.
     */
    private static final String UNIT = "/6499/mycme.app";
    /**
     * Filled by requestFinished callbacks in the order responses arrive, and drained from the
     * front by answer().
     */
    private final List<CacheResponse> answers = new ArrayList<>();

    private void start() {
        launch(null);
        TestSupport.await(() -> app.get().getNavigationManager().getCurrentController() != null);
        // Put into Environment after launch; these tags later appear as ssp and spr in the extras
        // of each ad request.
        Environment.env.put("google_ads", new JSONObject("tags", new JSONObject("ssp", "Pulmonology", "spr", "Physician")));
    }

    private void open(String path) {
        app.get().getNavigationManager().handleUrl(server.base() + path);
    }

    private View docked(DOCKABLE_POSITION position) {
        AdContainer container = (AdContainer) app.get().getNavigationManager().getLayoutManager().getDockableView(position, false);
        // Returns null when nothing is docked at that position, so await can poll for both docking
        // and removal.
        return container == null ? null : container.getAdView();
    }

    private AdManagerAdView banner(DOCKABLE_POSITION position) {
        TestSupport.await(() -> docked(position) != null);
        return (AdManagerAdView) docked(position);
    }

    /** Loads the page's ad again with the extras merged in, and gives the new bottom banner. */
    private AdManagerAdView reload(String extras) {
        View old = docked(DOCKABLE_POSITION.BOTTOM);
        NotificationCenter.postNotification("google_ads.load", new JSONObject(extras));
        // The view must differ from the old one, because a reload docks a new banner view in place
        // of the previous one.
        TestSupport.await(() -> docked(DOCKABLE_POSITION.BOTTOM) != null && docked(DOCKABLE_POSITION.BOTTOM) != old);
        return (AdManagerAdView) docked(DOCKABLE_POSITION.BOTTOM);
    }

    private static Bundle tags(AdManagerAdView view) {
        // The targeting tags travel in the network-extras bundle for AdMobAdapter.
        return view.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    }

    private void send(String action, Object... params) {
        // params alternate between keys and values, for example "width", 320, "height", 50.
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("googleads", action, new JSONObject(params)),
                new WebCache.AsyncRequestAdapter() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        answers.add(response);
                    }
                }));
    }

    private JSONObject answer() {
        TestSupport.await(() -> !answers.isEmpty());
        return answers.remove(0).getJSONResources();
    }

    private static void idle(int seconds) {
        // Advances Robolectric's main looper clock and runs the tasks that fall due, so ad delays
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pageAdDocksABannerWithUnitSizeAndTagsUntilAPageWithoutAdOrHide() {
        start();
        open("/mycme/courses/102");
        AdManagerAdView banner = banner(DOCKABLE_POSITION.BOTTOM);
        assertEquals(UNIT + "/course", banner.getAdUnitId());
        assertEquals(new AdSize(320, 50), banner.getAdSize());
        Bundle tags = tags(banner);
        // The page for course 102 gives the /course unit, a 320x50 size and the section asthma.
        // The orientation tag is added alongside the Environment tags.
        assertEquals("Pulmonology|Physician|asthma|portrait", tags.getString("ssp") + "|" + tags.getString("spr") + "|"
                + tags.getString("section") + "|" + tags.getString("orientation"));

        open("/mycme/courses/101");
        // Opening a page without ad metadata removes the banner. A load with position "top" docks
        // at the top and hide removes it. A plain load docks at the bottom, and the hide_ads
        // action removes that banner too.
        TestSupport.await(() -> docked(DOCKABLE_POSITION.BOTTOM) == null);
        NotificationCenter.postNotification("google_ads.load", "position", "top");
        assertEquals(UNIT + "/course", banner(DOCKABLE_POSITION.TOP).getAdUnitId());
        NotificationCenter.postNotification("google_ads.hide");
        assertNull(docked(DOCKABLE_POSITION.TOP));
        NotificationCenter.postNotification("google_ads.load");
        banner(DOCKABLE_POSITION.BOTTOM);
        send("hide_ads");
        TestSupport.await(() -> docked(DOCKABLE_POSITION.BOTTOM) == null);
    }

    @Test
    public void theWidestFittingSizeWinsTheTallerOnATieAndTheSuffixBeforeTheUnitBeforeThePrefix() {
        start();
        open("/mycme/courses/102");
        banner(DOCKABLE_POSITION.BOTTOM);
        // Worked case: 728x90 does not fit, and 300x250 is narrower than 320. That leaves 320x50
        // and 320x100 tied on width, and the taller one, 320x100, is chosen.
        assertEquals(new AdSize(320, 100), reload("{\"sizes\": [\"320x50\", \"728x90\", \"320x100\", \"300x250\"]}").getAdSize());
        // ad_unit_suffix is appended to UNIT even when ad_unit is set. A null suffix lets ad_unit
        // apply, and with neither present, UNIT alone is used.
        assertEquals(UNIT + "/quiz", reload("{\"ad_unit_suffix\": \"/quiz\", \"ad_unit\": \"/7/other\"}").getAdUnitId());
        assertEquals("/7/other", reload("{\"ad_unit_suffix\": null, \"ad_unit\": \"/7/other\"}").getAdUnitId());
        assertEquals(UNIT, reload("{\"ad_unit_suffix\": null}").getAdUnitId());

        // 728x90 is the only size offered and it does not fit, so after a second nothing is
        // docked.
        NotificationCenter.postNotification("google_ads.load", new JSONObject("{\"sizes\": [\"728x90\"]}"));
        idle(1);
        assertNull("no size fits", docked(DOCKABLE_POSITION.BOTTOM));
    }

    @Test
    public void withAnHtmlBannerUrlTheTemplateIsRenderedWithUnitAndTags() {
        String bannerUrl = server.base() + "/templates/googleads/banner.html";
        server.addService("/config/troposphere", request -> {
            // Wraps the stub server's config so the googleads module gets html_banner_url; the
            // banner is then an HtmlView rendered from that template.
            JSONObject config = new JSONObject(server.config().body);
            config.searchJSONObject("modules.googleads").put("html_banner_url", bannerUrl);
            return new StubServer.Answer(200, "application/json", config.toString());
        });
        start();
        open("/mycme/courses/102");
        TestSupport.await(() -> docked(DOCKABLE_POSITION.BOTTOM) instanceof HtmlView);
        HtmlView banner = (HtmlView) docked(DOCKABLE_POSITION.BOTTOM);
        assertEquals(bannerUrl, shadowOf(banner).getLastLoadDataWithBaseURL().baseUrl);
        String html = shadowOf(banner).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("data-unit=\"" + UNIT + "/course\" data-position=\"bottom\""));
        assertTrue(html, html.contains("Ad for Physician (Pulmonology), section asthma"));
        // The banner's height is 50dp, the height of the chosen size, converted to pixels.
        assertEquals(Utils.dp2px(50), banner.getLayoutParams().height);
    }

    @Test
    public void foresiteTagsGoOnceToTheAdOfTheirSizeAndToWaitingCallersAndRefreshAfterTenMinutes() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        ForesiteService foresite = new ForesiteService(server);
        // The latch holds the tag service's answer, to show that both the banner and the callers
        // wait for the tags.
        server.addService(ForesiteService.PATH, TestSupport.held(hold, foresite));
        start();
        open("/mycme/courses/102");
        TestSupport.await(() -> app.get().getNavigationManager().getLayoutManager().getDockableView(DOCKABLE_POSITION.BOTTOM, false) != null);
        send("get_foresite_tags", "width", 320, "height", 50);
        send("get_foresite_tags", "width", 300, "height", 250);
        idle(1);
        // While the answer is held, no caller has been answered and no banner is docked, even
        // though the container already exists.
        assertTrue("held until the tags arrive", answers.isEmpty() && docked(DOCKABLE_POSITION.BOTTOM) == null);

        hold.countDown();
        Bundle tags = tags(banner(DOCKABLE_POSITION.BOTTOM));
        // The 320x50 banner gets respiratory-1. The two waiting callers get respiratory-2 and
        // respiratory-3, in either order. price is a decimal with two digits after the point.
        assertEquals("respiratory-1 RESPIRATORY Pharma asthma", tags.getString("asid") + " " + tags.getString("brand") + " " + tags.getString("section"));
        assertTrue(tags.getString("price").matches("\\d+\\.\\d\\d"));
        assertEquals(Set.of("respiratory-2", "respiratory-3"), Set.of(answer().getString("asid"), answer().getString("asid")));
        assertTrue(server.log().contains("GET /foresite/tags?smap=respiratory&fmt=json 200"));
        send("get_foresite_tags", "width", 320, "height", 50);
        // A further request for 320x50 gets no asid, because each tag set is handed out only once.
        assertNull("each ad once", answer().get("asid"));

        assertNull(posted("google_ads.foresite_tags_refreshed"));
        // Ten minutes on the looper clock trigger a refresh, which means a second request to the
        // tag service and a refreshed notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.await(() -> posted("google_ads.foresite_tags_refreshed") != null);
        assertEquals(2, server.log().stream().filter(line -> line.startsWith("GET /foresite/tags?smap=respiratory")).count());
    }

    private static void wifi(boolean on) {
        // on selects the Wi-Fi network type and off the mobile type; in both cases the network is
        // connected.
        shadowOf((ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Goes to the background and back, then waits past the prestitial's delay; gives the interstitials shown so far. */
    private int returnAndWait() {
        // Pausing, stopping, restarting and resuming brings the app back from the background.
        // Idling 3 seconds then passes the prestitial's delay.
        app.pause().stop();
        app.restart().resume();
        idle(3);
        return InterstitialAd.getShowCount();
    }

    @Test
    public void thePrestitialShowsAfterItsDelayOnTheFirstJump() {
        wifi(true);
        int shown = InterstitialAd.getShowCount();
        start();
        // first_run is set far in the past, so the first-launch wait does not apply.
        Environment.env.put("first_run", 0L);
        idle(1);
        assertEquals(shown, InterstitialAd.getShowCount());
        idle(2);
        // Nothing is shown after 1 second, but by 3 seconds exactly one interstitial has been
        // shown, using the /prestitial unit.
        assertEquals(shown + 1, InterstitialAd.getShowCount());
        InterstitialAd ad = InterstitialAd.getLastShown();
        assertEquals(UNIT + "/prestitial", ad.getAdUnitId());
        Bundle tags = ad.getRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("prestitial Pulmonology", tags.getString("pos") + " " + tags.getString("ssp"));
    }

    @Test
    public void thePrestitialWaitsForWifiLoginAndTheFirstLaunchDelayThenShowsOnEveryOtherReturn() throws Exception {
        int shown = InterstitialAd.getShowCount();
        start();
        Environment.env.put("first_run", 0L);
        idle(3);
        // No Wi-Fi means no prestitial, even after the delay.
        assertEquals("no wifi", shown, InterstitialAd.getShowCount());
        wifi(true);
        Environment.env.put("login_required", true);
        Environment.env.put("is_logged_in", false);
        // When login is required and the user is not logged in, the return shows nothing.
        assertEquals("not logged in", shown, returnAndWait());
        storeLogin("u-1001");
        Environment.env.put("first_run", System.currentTimeMillis());
        // A first_run of now falls inside the first-launch wait. 61 seconds earlier is past it, so
        // returns then show, skip and show again, which means every other return.
        assertEquals("first launch", shown, returnAndWait());
        Environment.env.put("first_run", System.currentTimeMillis() - 61000);
        assertEquals(shown + 1, returnAndWait());
        assertEquals(shown + 1, returnAndWait());
        assertEquals(shown + 2, returnAndWait());
    }
}
