/*
 * Base for activities that work out a start URL from the launching intent and hand it to the
 * subclass. onCreate calls the subclass's startApp. processLink asks Firebase Dynamic Links for
 * pending link data and picks a jump URL from it, or falls back to the subclass's getJumpUrl.
 * postLink then resolves that URL with INITIAL_URL and calls onStartUrlReady on the UI thread.
 */
package com.ralnotor.troposphere;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Default layout; subclasses in this package can change it.
     */
    int layoutResId = R.layout.main_with_drawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startApp();
    }

    protected void processLink(Intent intent, Uri uri, Object data) {
        runOnUiThread(() ->
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(intent)
                        .addOnSuccessListener(this, pendingDynamicLinkData -> {
                            // There is no dynamic link, so the URL comes from the intent and uri
                            // through getJumpUrl.
                            if (pendingDynamicLinkData == null) {
                                postLink(intent, getJumpUrl(intent, uri), data);
                            } else {
                                Uri deepUri = pendingDynamicLinkData.getLink();
                                if (deepUri == null) {
                                    postLink(intent, getJumpUrl(intent, uri), data);
                                } else {
                                    // Each query parameter of the link is copied into a JSON
                                    // object and posted as "app.received_fb_dynamic_link" before
                                    // navigation starts.
                                    JSONObject dataJson = new JSONObject();
                                    for (String key : deepUri.getQueryParameterNames()) {
                                        dataJson.put(key, deepUri.getQueryParameter(key));
                                    }
                                    NotificationCenter.postNotification("app.received_fb_dynamic_link", dataJson);
                                    // The URL is read from the link's jump_url parameter, which is
                                    // null when the link lacks it; Utils.realUrl then receives
                                    // null along with INITIAL_URL.
                                    postLink(intent, deepUri.getQueryParameter("jump_url"), data);
                                }
                            }
                        })
                        .addOnFailureListener(this,
                                t -> postLink(intent, getJumpUrl(intent, uri), data)
                        )
        );
    }

    private void postLink(Intent intent, String jumpUrl, Object data) {
        runOnUiThread(() -> onStartUrlReady(intent, Utils.realUrl(jumpUrl, Defines.INITIAL_URL), data));
    }
    abstract void onStartUrlReady(Intent intent, String jumpUrl, Object data);
    abstract void startApp();
    abstract String getJumpUrl(Intent intent, Uri uri);
}
