/*
 * Gives typed access to the two buttons of the photo source dialog. Static inflate and bind
 * methods create the binding from new or existing views. The overloads without a component use
 * DataBindingUtil's default component. Both inflate paths name the dialog's layout, and bind casts
 * the result for that layout.
 */
package com.ralnotor.troposphere.photo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.photo.R;

public abstract class PhotoDialogSelectPhotoSourceBinding extends ViewDataBinding {
  /**
   * The button with id choose_image.
   */
  @NonNull
  public final Button chooseImage;

  /**
   * The button with id take_photo.
   */
  @NonNull
  public final Button takePhoto;

  protected PhotoDialogSelectPhotoSourceBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button chooseImage, Button takePhoto) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chooseImage = chooseImage;
    this.takePhoto = takePhoto;
  }

  /**
   * Inflates into root, attaching only when attachToRoot is true.
   */
  @NonNull
  public static PhotoDialogSelectPhotoSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PhotoDialogSelectPhotoSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id fixes which binding class comes back.
    return ViewDataBinding.<PhotoDialogSelectPhotoSourceBinding>inflateInternal(inflater, R.layout.photo_dialog_select_photo_source, root, attachToRoot, component);
  }

  @NonNull
  public static PhotoDialogSelectPhotoSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PhotoDialogSelectPhotoSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent, so the layout params of the root aren't resolved against one.
    return ViewDataBinding.<PhotoDialogSelectPhotoSourceBinding>inflateInternal(inflater, R.layout.photo_dialog_select_photo_source, null, false, component);
  }

  /**
   * Binds a view that is already inflated from this layout.
   */
  public static PhotoDialogSelectPhotoSourceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PhotoDialogSelectPhotoSourceBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds because this layout id maps to PhotoDialogSelectPhotoSourceBindingImpl in the
    // module's mapper.
    return (PhotoDialogSelectPhotoSourceBinding)bind(component, view, R.layout.photo_dialog_select_photo_source);
  }
}
