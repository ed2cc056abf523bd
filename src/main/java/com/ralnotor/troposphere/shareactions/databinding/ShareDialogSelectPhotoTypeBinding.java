/*
 * Declares the binding of the share type dialog with two bindable variables, a
 * ShareActionsController handler and a url, which ShareDialogSelectPhotoTypeBindingImpl stores and
 * uses when a button is clicked. Every static inflate and bind method ends in ViewDataBinding's
 * inflateInternal or bind for R.layout.share_dialog_select_photo_type. The overloads without a
 * component pass DataBindingUtil's default component. The setters are abstract so that the
 * implementation can mark its variable dirty and request a rebind.
 */
package com.ralnotor.troposphere.shareactions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.shareactions.R;
import com.ralnotor.troposphere.shareactions.ShareActionsController;

public abstract class ShareDialogSelectPhotoTypeBinding extends ViewDataBinding {
  @Bindable
  protected ShareActionsController mHandler;

  @Bindable
  protected String mUrl;

  protected ShareDialogSelectPhotoTypeBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Implementations store the value in mHandler, which getHandler reads back.
   */
  public abstract void setHandler(@Nullable ShareActionsController handler);

  @Nullable
  public ShareActionsController getHandler() {
    return mHandler;
  }

  public abstract void setUrl(@Nullable String url);

  @Nullable
  public String getUrl() {
    return mUrl;
  }

  @NonNull
  public static ShareDialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; otherwise root only supplies
    // layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ShareDialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ShareDialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.share_dialog_select_photo_type, root, attachToRoot, component);
  }

  @NonNull
  public static ShareDialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ShareDialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the view is not attached anywhere and gets no parent layout
    // params.
    return ViewDataBinding.<ShareDialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.share_dialog_select_photo_type, null, false, component);
  }

  public static ShareDialogSelectPhotoTypeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ShareDialogSelectPhotoTypeBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only when the registered mapper resolves the view's layout to this binding
    // type.
    return (ShareDialogSelectPhotoTypeBinding)bind(component, view, R.layout.share_dialog_select_photo_type);
  }
}
