package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.NotificationCenter;

/** The screen's parts: the content, the modal dialog, HUD messages and the navigation view. */
public class LayoutManager {
    private final TroposphereActivity activity;
    private final FrameLayout content;
    private final NavigationView navigationView;
    private NavigationManager manager;
    private Dialog modalDialog;
    private BaseController<?> modalController;

    public LayoutManager(TroposphereActivity activity, FrameLayout content, NavigationView navigationView) {
        this.activity = activity;
        this.content = content;
        this.navigationView = navigationView;
    }

    void setNavigationManager(NavigationManager manager) {
        this.manager = manager;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public ViewGroup getContentView() {
        return content;
    }

    /** Shows a controller's view as the content. */
    public void setContent(View view, BaseController<?> controller) {
        content.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The full-screen dialog modals are shown in; back there is the activity's back. */
    public Dialog getModalDialog() {
        if (modalDialog == null) {
            modalDialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            modalDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    activity.onBackPressed();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
        }
        return modalDialog;
    }

    /** Shows a controller's view in the modal dialog. */
    public void setModal(View view, BaseController<?> controller, boolean animated) {
        Dialog dialog = getModalDialog();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog.setContentView(view);
        modalController = controller;
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public BaseController<?> getModalController() {
        return modalController;
    }

    public boolean isModalShown() {
        return modalDialog != null && modalDialog.isShowing();
    }

    /** Closes the modal; its controller drops its page. */
    public void removeModal() {
        BaseController<?> controller = modalController;
        boolean shown = isModalShown();
        modalController = null;
        activity.setModalBackHandler(null);
        if (shown) {
            modalDialog.dismiss();
        }
        if (controller != null) {
            controller.cancelDownloadingResources();
        }
        if (shown || controller != null) {
            NotificationCenter.postNotification("app.hide_modal");
        }
    }

    public void clearModal() {
        removeModal();
    }

    /** Leaves the content page for the previous one, unless a modal is what is shown. */
    public void restoreContent() {
        if (!isModalShown() && manager != null) {
            manager.goBack();
        }
    }

    public void hideModalKeyboard() {
        if (isModalShown() && modalDialog.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(modalDialog.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** A transient message. */
    public void showHudMessage(String title, String message) {
        Toast.makeText(activity, title == null ? message : title + "\n" + message, Toast.LENGTH_LONG).show();
    }

    public void showHudMessage(String message) {
        showHudMessage(null, message);
    }

    /** Whether the jump of a response's state was shown as a modal. */
    public static boolean isTransitionModal(Object state) {
        return NavigationManager.TRANSITION_MODAL.equals(state);
    }
}
