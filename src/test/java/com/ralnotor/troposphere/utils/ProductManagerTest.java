/*
 * Tests how ProductManager combines subscription reports from several store controllers into the
 * shared Environment. Each test launches the activity, registers two controllers for a product,
 * and feeds them JSON reports through updateSubscription. It then checks three things: what
 * appears under products.<name>, which notifications the AppTestBase list collected, and the token
 * the manager gives back. The order of calls matters, because a result depends on which
 * controllers have already reported.
 */
package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;

import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest extends AppTestBase {

    /**
     * StoreA and StoreB add nothing to BaseController; they only give the manager two separate
     * controllers to report from.
     */
    public static class StoreA extends BaseController<View> {
        public StoreA(NavigationManager manager) {
            super(manager);
        }
    }

    public static class StoreB extends BaseController<View> {
        public StoreB(NavigationManager manager) {
            super(manager);
        }
    }

    @Test
    public void theFirstActiveSubscriptionIsPublishedPersistedAndNotifiedOnce() {
        TroposphereActivity activity = launch(null);
        ProductManager manager = ProductManager.getInstance(activity);
        StoreA a = new StoreA(activity.getNavigationManager());
        StoreB b = new StoreB(activity.getNavigationManager());
        manager.addStore(a, List.of("play"));
        manager.addStore(b, List.of("play"));

        // Only a has reported for play, and its report is inactive, so nothing is published yet.
        manager.updateSubscription(a, "play", new JSONObject("is_active", false));
        assertNull(Environment.env.searchJSONObject("products.play"));

        // start_date is in seconds: 86400 reaches Utils.formatDate as 86400000 milliseconds.
        JSONObject active = new JSONObject("is_active", true, "start_date", 86400, "server_store_subscription_token", "tok-b");
        manager.updateSubscription(b, "play", active);
        JSONObject published = Environment.env.searchJSONObject("products.play");
        assertTrue(published.optBoolean("is_active"));
        assertEquals(Utils.formatDate(86400000L), published.getString("start_date_formatted"));
        // The formatted date appears only in the published object, so the manager does not write
        // it into the caller's JSON.
        assertFalse(active.containsKey("start_date_formatted"));
        assertEquals("tok-b", manager.getServerStoreSubscriptionToken("play"));
        assertEquals(1, count("subscription.changed"));

        // An equal copy of the same report makes no second subscription.changed.
        manager.updateSubscription(b, "play", new JSONObject(active));
        assertEquals(1, count("subscription.changed"));

        // Registering a again with a wider list lets it report for web as well.
        manager.addStore(a, List.of("play", "web"));
        manager.updateSubscription(a, "web", new JSONObject("is_active", true));
        assertTrue(Environment.env.searchBoolean("products.web.is_active", false));

        // The products.play value published earlier stays in Environment, but the manager from
        // getInstance(null) gives no token for play.
        ProductManager next = ProductManager.getInstance(null);
        assertTrue(Environment.env.searchBoolean("products.play.is_active", false));
        assertNull(next.getServerStoreSubscriptionToken("play"));
    }

    @Test
    public void anInactiveSubscriptionIsPublishedOnlyOnceEveryControllerReported() {
        TroposphereActivity activity = launch(null);
        ProductManager manager = ProductManager.getInstance(activity);
        StoreA a = new StoreA(activity.getNavigationManager());
        StoreB b = new StoreB(activity.getNavigationManager());
        manager.addStore(a, List.of("web"));
        manager.addStore(b, List.of("web"));
        // a's inactive report alone publishes nothing; the inactive state appears only after b,
        // the other registered controller, has also reported.
        manager.updateSubscription(a, "web", new JSONObject("is_active", false));
        assertNull(Environment.env.searchJSONObject("products.web"));
        manager.updateSubscription(b, "web", new JSONObject("is_active", false, "subscription_state", "expired"));
        assertFalse(Environment.env.searchBoolean("products.web.is_active", true));
        // The subscription_state from the last report is carried in the notification's extra.
        assertEquals("expired", posted("subscription.changed").extra.getString("subscription_state"));
        assertTrue(posted("background_update.begin") != null);
    }

    /**
     * Counts the notifications of this name that AppTestBase has collected since launch.
     */
    private int count(String name) {
        return (int) notifications.stream().filter(m -> m.name.equals(name)).count();
    }
}
