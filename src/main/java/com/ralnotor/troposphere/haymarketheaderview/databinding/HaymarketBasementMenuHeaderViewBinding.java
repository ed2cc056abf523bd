/*
 * Data-binding class for the haymarket_basement_menu_header_view layout. It exposes the login and
 * title text views and the logo image, holds the bindable env and controller, and builds instances
 * through static inflate and bind factories. The setters are abstract; the generated
 * implementation supplies them along with the rebinding logic. The factories without a component
 * argument delegate to the ones that take one, passing DataBindingUtil's default component.
 */
package com.ralnotor.troposphere.haymarketheaderview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.haymarketheaderview.R;
import com.ralnotor.troposphere.utils.Environment;

public abstract class HaymarketBasementMenuHeaderViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView login;

  @Bindable
  protected Environment mEnv;

  @NonNull
  public final ImageView logo;

  @Bindable
  protected HaymarketHeaderViewController mController;

  @NonNull
  public final TextView title;

  /**
   * Receives the views already looked up by the implementation and the count of observable fields
   * it watches.
   */
  protected HaymarketBasementMenuHeaderViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView login, ImageView logo, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.login = login;
    this.logo = logo;
    this.title = title;
  }

  public abstract void setEnv(@Nullable Environment env);

  public abstract void setController(@Nullable HaymarketHeaderViewController controller);

  /**
   * Returns the last value given to setEnv, or null.
   */
  @Nullable
  public Environment getEnv() {
    return mEnv;
  }

  @Nullable
  public HaymarketHeaderViewController getController() {
    return mController;
  }

  @NonNull
  public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<HaymarketBasementMenuHeaderViewBinding>inflateInternal(inflater, R.layout.haymarket_basement_menu_header_view, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add the root view itself.
   */
  @NonNull
  public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HaymarketBasementMenuHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<HaymarketBasementMenuHeaderViewBinding>inflateInternal(inflater, R.layout.haymarket_basement_menu_header_view, null, false, component);
  }

  /**
   * Binds an already inflated view of this layout instead of inflating a new one.
   */
  public static HaymarketBasementMenuHeaderViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HaymarketBasementMenuHeaderViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (HaymarketBasementMenuHeaderViewBinding)bind(component, view, R.layout.haymarket_basement_menu_header_view);
  }
}
