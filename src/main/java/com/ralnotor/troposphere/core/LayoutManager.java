package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.NotificationCenter;

/**
 * The screen's parts: the content, the modal dialog, HUD messages, the navigation view, and the
 * views docked above and below the content (or the modal).
 */
public class LayoutManager {
    /** Where a dockable view sits. */
    public enum DOCKABLE_POSITION { TOP, BOTTOM }

    private final TroposphereActivity activity;
    private final FrameLayout content;
    private final NavigationView navigationView;
    private final FrameLayout[] docks;
    private final FrameLayout[] modalDocks;
    private final FrameLayout modalContent;
    private NavigationManager manager;
    private Dialog modalDialog;
    private BaseController<?> modalController;

    public LayoutManager(TroposphereActivity activity, FrameLayout content, NavigationView navigationView,
            FrameLayout dockTop, FrameLayout dockBottom) {
        this.activity = activity;
        this.content = content;
        this.navigationView = navigationView;
        this.docks = new FrameLayout[]{dockTop, dockBottom};
        this.modalDocks = new FrameLayout[]{new FrameLayout(activity), new FrameLayout(activity)};
        this.modalContent = new FrameLayout(activity);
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
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(modalDocks[0]);
            layout.addView(modalContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            layout.addView(modalDocks[1]);
            modalDialog.setContentView(layout);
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
        modalContent.removeAllViews();
        modalContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
            modalContent.removeAllViews();
            clearDocks(modalDocks);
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

    /** Whether a modal is shown, so that docked views go there. */
    public boolean isModalMode() {
        return isModalShown();
    }

    /** The view docked at a position of the content (or of the modal). */
    public View getDockableView(DOCKABLE_POSITION position, boolean modal) {
        FrameLayout dock = (modal ? modalDocks : docks)[position.ordinal()];
        return dock.getChildCount() == 0 ? null : dock.getChildAt(0);
    }

    /** Docks a view at a position of the content (or of the modal), replacing the one there. */
    public void setDockableView(View view, DOCKABLE_POSITION position, boolean modal) {
        FrameLayout dock = (modal ? modalDocks : docks)[position.ordinal()];
        dock.removeAllViews();
        dock.addView(view);
    }

    /** Removes the docked views. */
    public void clearDockableViews() {
        clearDocks(docks);
        clearDocks(modalDocks);
    }

    private static void clearDocks(FrameLayout[] docks) {
        for (FrameLayout dock : docks) {
            dock.removeAllViews();
        }
    }

    /** Whether the jump of a response's state was shown as a modal. */
    public static boolean isTransitionModal(Object state) {
        return NavigationManager.TRANSITION_MODAL.equals(state);
    }
}
