/*
 * Builds the navigation drawer header from a data-binding layout and exposes login state and email
 * as observables that the layout reads. createView refreshes that state first, then swaps any
 * existing first header for the newly inflated one, binding this controller and the shared
 * environment to it. refreshState copies is_logged_in and user_email from the environment, and it
 * is tagged with login, registration, logout and user-data-update messages so the bound header can
 * follow those events. The click handlers pass either the configured email action URL or the
 * environment's login_url to the navigation manager, and they do nothing when that URL is empty.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.haymarketheaderview.databinding.HaymarketBasementMenuHeaderViewBinding;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController
public class HaymarketHeaderViewController extends BrandHeaderViewController {

    /**
     * isOptional marks this config value as optional; when it is null or empty, onEmailClick does
     * nothing because jumpToUrl returns early.
     */
    @ConfigString(path = "email_action_url", isOptional = true)
    private String mEmailActionUrl;
    private ObservableBoolean mIsLoggedIn = new ObservableBoolean();
    private ObservableField<String> mEmail = new ObservableField<>();

    public HaymarketHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        // State is read before inflation so the binding starts from current values rather than
        // unset observables.
        refreshState();
        NavigationView navigationView = manager.getLayoutManager().getNavigationView();
        // Only the header at index 0 is removed, so calling createView again replaces its earlier
        // header instead of stacking a second one; any further headers are kept.
        if (navigationView.getHeaderCount() > 0) {
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
        }
        HaymarketBasementMenuHeaderViewBinding binding =
                HaymarketBasementMenuHeaderViewBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        binding.setController(this);
        binding.setEnv(Environment.env);
        navigationView.addHeaderView(view);
    }

    @NotificationMethod(messages = {"haymarket.login", "haymarket.registration", "haymarket.logout",
        "haymarket.user_data_updated", "thought_industries.login",
        "thought_industries.registration", "thought_industries.logout"})
    public void refreshState() {
        mIsLoggedIn.set(Environment.env.optBoolean("is_logged_in"));
        mEmail.set(Environment.env.searchString("user_email"));
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
    }

    public void onEmailClick(View view) {
        jumpToUrl(mEmailActionUrl);
    }

    public void onLoginClick(View view) {
        jumpToUrl(Environment.env.optString("login_url"));
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing URL never reaches handleUrl.
     */
    private void jumpToUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        manager.handleUrl(url);
    }

    public ObservableField<String> getEmail() {
        return mEmail;
    }

    public ObservableBoolean isLoggedIn() {
        return mIsLoggedIn;
    }
}
