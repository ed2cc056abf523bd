/*
 * Robolectric tests that drive the navigation drawer of a launched activity: its menu items and
 * badges, its footer, and its header. Each test launches the app and waits for the drawer to be
 * built, because it is built asynchronously. The test then changes the drawer in one of three
 * ways: "basementmenu" action URLs fetched through the test base, notifications posted to
 * NotificationCenter, or direct taps. It checks the resulting views and the requests and
 * notifications that follow. Helpers look up the NavigationView by id on each call, so they see
 * whatever view the current activity holds.
 */
package com.ralnotor.troposphere.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BadgeText;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    /**
     * Builds an action URL for the "basementmenu" handler and returns only its status code. In
     * these tests 200 means the action was handled and 404 means the name is unknown.
     */
    private int action(String action, JSONObject params) {
        return fetch(Utils.createActionUrl("basementmenu", action, params), null).getStatusCode();
    }

    /**
     * The menu is looked up again on every call instead of being kept, so awaits that poll it see
     * a menu rebuilt after a reload.
     */
    private Menu menu() {
        return ((NavigationView) app.get().findViewById(R.id.navigation_view)).getMenu();
    }

    @Test
    public void theDrawerListsItemsUnderHeadersWithBadgesAndOpensATappedItem() {
        launch(null);
        // Three top-level entries is the sign that the asynchronous build has finished; entry 2 is
        // a header whose submenu holds the inbox item.
        TestSupport.await(() -> menu().size() == 3);
        Menu menu = menu();
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("My account", menu.getItem(2).getTitle().toString());
        assertEquals("Inbox", menu.getItem(2).getSubMenu().getItem(1).getTitle().toString());
        assertTrue(menu.getItem(0).getIcon() != null);

        assertEquals(200, action("set_badge", new JSONObject("name", "inbox", "text", "3")));
        // The badge is the BadgeText inside the action view of the item with id 4, which is the
        // item that set_badge with name "inbox" updates.
        BadgeText badge = menu.findItem(4).getActionView().findViewById(R.id.badgeText);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A set_badge call with no "text" hides the badge rather than showing it empty.
        assertEquals(200, action("set_badge", new JSONObject("name", "inbox")));
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(404, action("unknown", null));

        // Selecting item id 1 should load its page, post select_item with the item's label, and
        // leave that item checked.
        menu.performIdentifierAction(1, 0);
        awaitRequest("GET /mycme/courses/102 200");
        assertEquals("Course", posted("basement_menu.select_item").extra.getString("item_label"));
        assertTrue(menu.findItem(1).isChecked());

        // The channel-change notification moves the check to the channel's item (id 3) and clears
        // the old one, so the drawer follows navigation made outside it.
        NotificationCenter.postNotification("history.channel_changed", "channel", "certificate");
        assertTrue(menu.findItem(3).isChecked());
        assertFalse(menu.findItem(1).isChecked());
    }

    @Test
    public void footerActionsShowAndHideTheBetaFooterAndReloadRebuildsTheMenu() {
        launch(null);
        TestSupport.await(() -> menu().size() == 3);
        NavigationView navigation = app.get().findViewById(R.id.navigation_view);
        assertEquals(200, action("show_footer", null));
        // show_footer puts exactly one BetaInfoView somewhere in the navigation hierarchy, and
        // hide_footer takes it out again.
        assertEquals(1, countBetaViews(navigation));
        assertEquals(200, action("hide_footer", null));
        assertEquals(0, countBetaViews(navigation));
        // reload rebuilds the menu, so the test waits for three entries again before sending show.
        assertEquals(200, action("reload", null));
        TestSupport.await(() -> menu().size() == 3);
        assertEquals(200, action("show", null));
    }

    /**
     * Depth-first count of BetaInfoView instances. A matching view counts as one without its
     * children being searched, and a leaf that is not a ViewGroup counts as zero.
     */
    private int countBetaViews(View view) {
        if (view instanceof BetaInfoView) {
            return 1;
        }
        int count = 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                count += countBetaViews(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void theHeaderShowsTheLoginLabelOrTheEmailAndOpensTheirUrls() {
        TroposphereActivity activity = launch(null);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // The header view is added asynchronously, and its label text only appears after that.
        TestSupport.await(() -> navigation.getHeaderCount() == 1);
        View header = navigation.getHeaderView(0);
        TestSupport.await(() -> "Log in".equals(visibleText(header)));

        // The login URL points at a path the stub server answers with 404; the logged request
        // alone shows that the tap opened this URL.
        Environment.env.put("login_url", server.base() + "/pages/login.json");
        clickVisibleText(header);
        awaitRequest("GET /pages/login.json 404");

        // The header reads login state from Environment when the login notification arrives, so
        // the values must be set before the notification is posted.
        Environment.env.put("is_logged_in", true);
        Environment.env.put("user_email", "ann@example.com");
        NotificationCenter.postNotification("thought_industries.login");
        TestSupport.await(() -> "ann@example.com".equals(visibleText(header)));
        clickVisibleText(header);
        awaitRequest("GET /pages/account.html 200");

        Environment.env.put("is_logged_in", false);
        NotificationCenter.postNotification("thought_industries.logout");
        TestSupport.await(() -> "Log in".equals(visibleText(header)));
    }

    /**
     * The login label and the email text are sibling TextViews that are shown or hidden by
     * visibility. This returns the first visible one among the header's direct children, or null.
     * The header is assumed to be a ViewGroup.
     */
    private static TextView visible(View header) {
        android.view.ViewGroup root = (android.view.ViewGroup) header;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView && root.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (TextView) root.getChildAt(i);
            }
        }
        return null;
    }

    private static String visibleText(View header) {
        TextView text = visible(header);
        return text == null ? null : text.getText().toString();
    }

    private static void clickVisibleText(View header) {
        // Throws NullPointerException when no child text is visible.
        visible(header).performClick();
    }
}
