/*
 * Builds the navigation drawer's menu from a JSON item list, styles it with Config colors, and
 * keeps it current through actions and notifications. The constructor adds a bottom container for
 * an optional footer and a background update view, binds to NotificationCenter, registers as the
 * "basementmenu" action handler and then builds the drawer. Building collects the distinct icon
 * URLs and fetches them through WebCache, and processResponse stores each drawable. When the
 * iconCount countdown reaches zero, createIcons rebuilds the menu. The shared state is items,
 * whose index is used as each menu item's id, and the icons map keyed by URL.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BadgeText;

import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class DrawerMenu implements WebCache.AsyncRequestListener, NavigationView.OnNavigationItemSelectedListener, ActionHandler {
    public static final String TAG = "DrawerMenu";
    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    private final NavigationManager navigationManager;
    /**
     * Position i in this array is the menu item id given in createIcons, so
     * onNavigationItemSelected and updateBadge depend on it staying aligned with the built menu.
     */
    private JSONArray items;
    private HashMap<String, Drawable> icons;
    /**
     * Counts the icon requests still outstanding, and createIcons runs when it drops to zero.
     */
    private int iconCount;
    private final BadgeDrawerArrowDrawable badgeDrawable;
    private final LinearLayout bottomParent;
    private BackgroundUpdateView backgroundUpdateView;
    /**
     * Starts false, so a configured footer stays hidden until a "show_footer" action arrives.
     */
    private boolean isFooterVisible = false;

    public DrawerMenu(JSONObject config, NavigationManager navigationManager, DrawerLayout drawerLayout, NavigationView navigationView) {
        //Get the items info
        items = config.getJSONArray("items");
        icons = new HashMap<>();

        this.navigationManager = navigationManager;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;

        badgeDrawable = new BadgeDrawerArrowDrawable(navigationManager.activity);

        // A vertical container pinned to the bottom of the navigation view that holds the footer
        // and the background update view.
        bottomParent = new LinearLayout(navigationView.getContext());
        bottomParent.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoParams.gravity = Gravity.BOTTOM;
        navigationView.addView(bottomParent, infoParams);

        addBottomViews(navigationView);

        // Binding and registering come before buildDrawer, so notifications and actions are
        // received from the first build onward.
        NotificationCenter.bind(this);
        navigationManager.addActionHandler("basementmenu", this);
        buildDrawer();
    }

    /**
     * Runs again on the color scheme notification, which reapplies every color and rebuilds the
     * menu with fresh icon fetches.
     */
    @NotificationMethod("app.color_scheme_updated")
    public void buildDrawer() {
        ColorStateList textColor = getItemTextColor();
        navigationView.setItemTextColor(textColor);
        navigationView.setItemIconTintList(textColor);
        navigationView.setItemBackground(getItemBackground());
        navigationView.setBackgroundColor(Config.optColor("basement_menu.background_color", "#FFFFFF"));
        getImages();
    }

    private void addBottomViews(NavigationView navigationView) {
        // Cleared first because show_footer and hide_footer call this again, and without it the
        // views would stack up.
        bottomParent.removeAllViews();

        JSONObject info = (JSONObject) Config.opt("basement_menu.footer");
        // The footer needs both the flag and the config entry, and only type "beta" produces a
        // view, so any other type shows nothing.
        if (isFooterVisible && info != null) {
            String type = info.getString("type");
            if (type != null) {
                if (type.equals("beta")) {
                    JSONObject lang = Config.getJSONObject("basement_menu.lang");
                    BetaInfoView infoView = new BetaInfoView(navigationView.getContext(),
                            info,
                            navigationManager,
                            lang);
                    bottomParent.addView(infoView);
                }
            }
        }

        JSONObject backgroundUpdateInfo = (JSONObject) Config.opt("basement_menu.background_update");
        if (backgroundUpdateInfo != null) {
            backgroundUpdateView = new BackgroundUpdateView(navigationView.getContext());
            int height = Utils.dp2px(50);
            bottomParent.addView(backgroundUpdateView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }

        //Adjust the height of the parent
        navigationView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View parent = navigationView.findViewById(R.id.design_navigation_view);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parent.getLayoutParams();
                lp.bottomMargin = bottomParent.getMeasuredHeight();
                parent.setLayoutParams(lp);
                // The listener removes itself so it runs only once, and returning false skips this
                // frame so that the next frame is drawn with the new margin.
                navigationView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    private Drawable getItemBackground() {
        StateListDrawable background = new StateListDrawable();
        int backgroundColor = Config.optColor("basement_menu.background_color", "#FFFFFF");
        int selectedColor = Config.optColor("basement_menu.item.background_color_selected", "#696969");
        // A StateListDrawable uses the first state that matches, so the wildcard default must come
        // last or it would match every state.
        background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selectedColor));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        background.addState(StateSet.WILD_CARD, new ColorDrawable(backgroundColor));
        return background;
    }

    /**
     * Also used as the icon tint, and the states follow the same first-match order, with checked
     * and pressed sharing the selected color.
     */
    private ColorStateList getItemTextColor() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                StateSet.WILD_CARD
        };

        int fontColor = Config.optColor("basement_menu.item.font.color", "#696969");
        int fontColorSelected = Config.optColor("basement_menu.item.font.color_selected", "#ffffff");

        int[] colors = new int[]{
                fontColorSelected,
                fontColorSelected,
                fontColor};

        return new ColorStateList(states, colors);
    }

    /**
     * The position is the item's index in items, which is also its menu item id.
     */
    private void setSelectedItemId(int position) {
        navigationView.setCheckedItem(position);
    }

    public void refresh() {
        getImages();
    }

    private void getImages() {
        //Get a unique set of the image URLs
        TreeSet<String> resourceSet = new TreeSet<>();
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            JSONObject item = items.getJSONObject(i);
            String imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (imageUrl != null) {
                resourceSet.add(imageUrl);
            }
            imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (imageUrl != null) {
                resourceSet.add(imageUrl);
            }
        }

        //Create the images
        if (resourceSet.isEmpty()) {
            createIcons();
        } else {
            iconCount = resourceSet.size();
            //Get the images and call createIcons when complete
            icons = new HashMap<>(iconCount);
            WebCache webCache = WebCache.getInstance();

            for (String resourceUrl : resourceSet) {
                // Tagged with TAG so that reload can cancel these requests through cancelAll.
                webCache.get(new CacheRequest(resourceUrl, this)).setTag(TAG);
            }
        }
    }

    @Override
    public void requestFinished(CacheResponse response) {
        // Success and failure both count down, so with iconCount 2 the second callback leaves 0
        // and builds the menu even if a fetch failed.
        if (--iconCount <= 0) {
            createIcons();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (--iconCount <= 0) {
            createIcons();
        }
    }

    @Override
    public void processResponse(CacheResponse response) {
        // Stored under the response URL, which createIcons looks up using the same URL string
        // taken from the item.
        icons.put(response.getURL(), Utils.getDrawable(response));
    }

    private void createIcons() {
        if (backgroundUpdateView != null) {
            backgroundUpdateView.refreshView();
        }
        int itemCount = items.size();
        Menu menu = navigationView.getMenu();
        // Cleared so that each rebuild replaces the earlier items instead of adding to them.
        menu.clear();
        LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());

        SubMenu subMenu = null;

        //Add all the items to the navigation view
        JSONObject badgeStyle = (JSONObject) Config.opt("basement_menu.badge");

        for (int i = 0; i < itemCount; i++) {
            JSONObject item = items.getJSONObject(i);
            String jumpUrl = Utils.getAlternativeResourceUrl(item.opt("jump_url"));
            // An item without a jump_url becomes a section header, and later items go into its
            // submenu until the next header; items before any header go into the top-level menu.
            if (jumpUrl == null) {
                subMenu = menu.addSubMenu(item.getString("label"));
                continue;
            }

            Drawable icon = null;
            String imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (imageUrl != null) {
                // Stays null if that icon's fetch failed or returned nothing.
                icon = icons.get(imageUrl);
            }
            imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (imageUrl != null) {
                Drawable selected = icons.get(imageUrl);
                // The selector is built only when the selected icon loaded, and its default state
                // uses the plain icon, which may be null.
                if (selected != null) {
                    StateListDrawable selector = new StateListDrawable();
                    selector.addState(new int[]{android.R.attr.state_checked}, selected);
                    selector.addState(new int[]{android.R.attr.state_pressed}, selected);
                    selector.addState(StateSet.WILD_CARD, icon);
                    icon = selector;
                }
            }

            // The item id is the JSON index i, and it is placed in group Menu.FIRST, in the
            // current submenu if there is one and otherwise in the top menu.
            MenuItem menuItem = Objects.requireNonNullElse(subMenu, menu).
                    add(Menu.FIRST, i, 0, item.getString("label")).
                    setIcon(icon);

            // Each item inflates its own badge view, styled by the shared basement_menu.badge
            // config.
            View v = inflater.inflate(R.layout.drawer_item_badge, null);
            ((BadgeText) v.findViewById(R.id.badgeText)).setBadgeConfig(badgeStyle);
            menuItem.setActionView(v);

            // Must come after setActionView, because updateBadge finds the badge view through this
            // item's action view.
            updateBadge(i, item);
            menuItem.setCheckable(true);
        }
        // Exclusive checking keeps a single item checked at a time within the group.
        menu.setGroupCheckable(Menu.FIRST, true, true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawers();
        item.setChecked(true);
        // The menu item id maps straight back to the JSON entry at that index.
        JSONObject menuItem = items.getJSONObject(item.getItemId());
        navigationManager.handleUrl(Utils.getAlternativeResourceUrl(menuItem.get("jump_url")));
        NotificationCenter.postNotification("basement_menu.select_item", new Object[]{"item_label", menuItem.getString("label")});
        return true;
    }

    @NotificationMethod(messages = "history.channel_changed")
    public void onHistoryChannelChange(final NotificationCenter.AppMessage message) {
        // Matches the item's "name" field and selects only the first match; a null items list is
        // treated as empty.
        final String channel = (String) message.extra.get("channel");
        int length = items == null ? 0 : items.length();
        for (int i = 0; i < length; i++) {
            if (items.getJSONObject(i).optString("name").equals(channel)) {
                setSelectedItemId(i);
                break;
            }
        }
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener actionRequestListener) {
        switch (action) {
            case "set_badge":
                // Posted to the drawer's view queue, and the listener is told OK only after the
                // badge is set.
                drawerLayout.post(() -> {
                    setBadge(params.getString("name"), params.optString("text", null));
                    CacheResponse.OK.notifyListener(actionRequestListener);
                });
                return;
            case "reload":
                reload(actionRequestListener);
                return;
            case "show_footer":
                isFooterVisible = true;
                addBottomViews(navigationView);
                CacheResponse.OK.notifyListener(actionRequestListener);
                return;
            case "hide_footer":
                isFooterVisible = false;
                addBottomViews(navigationView);
                CacheResponse.OK.notifyListener(actionRequestListener);
                return;
            case "show":
                // Unlike set_badge, the listener gets OK right away, before the posted open runs.
                drawerLayout.post(drawerLayout::open);
                CacheResponse.OK.notifyListener(actionRequestListener);
                return;
        }
        // Any other action gets NOT_FOUND.
        CacheResponse.NOT_FOUND.notifyListener(actionRequestListener);
    }

    private void reload(NavigationManager.ActionRequestListener actionRequestListener) {
        // Cancels the icon requests still in flight before the item list they were fetched for is
        // replaced.
        WebCache.getInstance().cancelAll(TAG);
        items = Config.getAsMap().searchJSONArray("basement_menu.items");
        icons.clear();
        // getImages is posted rather than called here, so OK is sent before the new menu has been
        // built.
        drawerLayout.post(this::getImages);
        CacheResponse.OK.notifyListener(actionRequestListener);
    }

    private void setBadge(String name, String text) {
        final int length = items == null ? 0 : items.length();
        for (int i = 0; i < length; i++) {
            JSONObject menuItem = items.getJSONObject(i);
            if (!menuItem.optString("name").equals(name)) {
                continue;
            }
            // Writing the badge into the JSON item lets a later rebuild in createIcons show it as
            // well.
            menuItem.put("badge", text);
            // An empty menu means createIcons has not run yet, so there is no badge view to
            // update.
            if (navigationView.getMenu().size() == 0) {
                //The view is not created yet, so items don't exist. No need to update.
                break;
            }
            updateBadge(i, menuItem);
            break;
        }
    }

    private void updateBadge(int i, JSONObject menuItem) {
        // Finds the item by its index id and throws if that item has no action view.
        BadgeText badgeText = Objects.requireNonNull(navigationView.getMenu().findItem(i).getActionView()).findViewById(R.id.badgeText);
        String text = menuItem.optString("badge", null);
        badgeText.setBadge(text);

        // Every call sets the drawer arrow's text to this item's badge, so the arrow shows the
        // latest call's text, and during createIcons that is the last item's badge.
        ActionBarDrawerToggle drawerToggle = navigationManager.activity.drawerToggle;
        if (drawerToggle != null) {
            drawerToggle.setDrawerArrowDrawable(badgeDrawable);
            badgeDrawable.setText(text);
        }
    }
}
