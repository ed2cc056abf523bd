/*
 * Tests navigation in a launched app through AppTestBase's launch, awaitRequest, posted and fetch
 * helpers. It covers the start sequence of config then first page, dynamic and plain launch links,
 * routing of pages by MIME type to a controller declared here, and an action URL for a module the
 * app lacks. PageController records each page and tropo URL it handles in a static list, which the
 * routing test clears before use.
 */
package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    /**
     * Declared for this MIME type, so pages served with it are routed here; the static seen list
     * is shared by all instances and tests.
     */
    @TroposphereController(mimeType = "application/x-test+json")
    public static class PageController extends BaseController<View> {
        static final List<String> seen = new ArrayList<>();

        public PageController(NavigationManager manager) {
            super(manager);
        }

        @Override
        protected void createView() {
            view = new View(this);
        }

        @Override
        public void handleResources() {
            // mResources holds the page's parsed JSON, so the page served as {"name":"first"} adds
            // "page first".
            seen.add("page " + mResources.getString("name"));
        }

        @Override
        public void processUrl(String url) {
            seen.add("tropo " + url);
        }
    }

    @Test
    public void startLoadsTheConfigBuildsTheLayoutAndRequestsTheFirstPage() {
        TroposphereActivity activity = launch(null);
        awaitRequest("GET /mycme/courses/101 200");
        // The config is the first request the server logged, before the first page.
        assertEquals("GET /config/troposphere 200", server.log().get(0));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.findViewById(R.id.navigation_view));
        assertNotNull(activity.drawerToggle);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(posted("app.launch"));
    }

    @Test
    public void aDynamicLinkPostsItsParametersAndOpensItsJumpUrl() {
        // The jump URL is encoded inside the deep link, and the deep link is encoded again as the
        // link parameter; the test expects cc and the plain jump_url in the posted message.
        String deep = "https://mycme.example/deep?cc=spring&jump_url=" + Utils.encode(server.base() + "/pages/deep.json");
        launch("https://mycme.page.link/?link=" + Utils.encode(deep));
        // The server has no service for this path, so 404 is expected; what is checked is that the
        // jump URL was requested.
        awaitRequest("GET /pages/deep.json 404");
        JSONObject extra = posted("app.received_fb_dynamic_link").extra;
        assertEquals("spring", extra.getString("cc"));
        assertEquals(server.base() + "/pages/deep.json", extra.getString("jump_url"));
    }

    @Test
    public void aPlainLinkOpensThatUrl() {
        launch(server.base() + "/pages/plain.json");
        awaitRequest("GET /pages/plain.json 404");
        // A plain link posts no dynamic-link message.
        assertEquals(null, posted("app.received_fb_dynamic_link"));
    }

    @Test
    public void pagesGoToTheControllerOfTheirMimeTypeAndTropoUrlsToTheShownOne() {
        server.addService("/pages/test", request -> new StubServer.Answer(200, "application/x-test+json", "{\"name\":\"first\"}"));
        server.addService("/pages/other", request -> new StubServer.Answer(200, "text/html", "<p>elsewhere</p>"));
        TroposphereActivity activity = launch(null);
        // A separate NavigationManager that shares the activity's layout and has PageController as
        // its only controller.
        NavigationManager manager = new NavigationManager(activity, activity.getNavigationManager().getLayoutManager(),
                List.of(PageController.class));
        PageController.seen.clear();
        manager.handleUrl(server.base() + "/pages/test");
        TestSupport.await(() -> PageController.seen.size() == 1);
        // The controller that handled the page becomes current, so the tropo URL below goes to it.
        assertSame(manager.getControllers().get(0), manager.getCurrentController());
        manager.handleUrl("tropo://module/#Next");
        // No await comes before this check, so the tropo URL must have been handled during
        // handleUrl itself.
        assertEquals(List.of("page first", "tropo tropo://module/#Next"), PageController.seen);
        manager.handleUrl(server.base() + "/pages/other");
        // A text/html page has no controller in this manager, and the test waits for
        // navigation.external_jump to be posted.
        TestSupport.await(() -> posted("navigation.external_jump") != null);
    }

    @Test
    public void anActionForAModuleTheAppLacksAnswersNotFound() {
        launch(null);
        // The action URL names the actionbar module, which this app does not have, so the fetch
        // answers 404.
        assertEquals(404, fetch(Utils.createActionUrl("actionbar", "set_badge", new JSONObject("name", "inbox")), null).getStatusCode());
    }
}
