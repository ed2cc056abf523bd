/*
 * Binds the header layout: it writes the controller's click handlers, email text and login state
 * into the login and title views, and the configured login label into the login view. Changes are
 * tracked as bits in mDirtyFlags: 0x1 for the email observable, 0x2 for the isLoggedIn observable,
 * 0x8 for a new controller and 0x10 for full invalidation. setController, or a change to a watched
 * observable, sets a bit and requests a rebind. executeBindings takes and clears the bits under
 * the lock and refreshes only the views whose masks match. The two observables are watched as
 * local fields 0 and 1 through updateRegistration and reported back through onFieldChange.
 */
package com.ralnotor.troposphere.haymarketheaderview.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.haymarketheaderview.BR;
import com.ralnotor.troposphere.haymarketheaderview.R;
import com.ralnotor.troposphere.utils.BindingAdapters;
import com.ralnotor.troposphere.utils.Environment;

public class HaymarketBasementMenuHeaderViewBindingImpl extends HaymarketBasementMenuHeaderViewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logo, 3);
    }
    // views
    @NonNull
    private final FrameLayout mboundView0;
    /**
     * Listener objects are created once and reused on each rebind; only their controller is
     * swapped.
     */
    private OnClickListenerImpl mControllerOnEmailClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mControllerOnLoginClickAndroidViewViewOnClickListener;
    // field dirtyness tracking
private long mDirtyFlags = -1L;

    public HaymarketBasementMenuHeaderViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
}
    private HaymarketBasementMenuHeaderViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observable fields registered in executeBindings.
        super(bindingComponent, root, 2
            , (TextView) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[2]
            );
        this.login.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Forces a first full bind of every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x10 alone matches every mask tested in
                // executeBindings.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set means executeBindings has not run since the last change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any id this layout does not handle, such as BR.url.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.env == variableId) {
            setEnv((Environment) variable);
        }
        else if (BR.controller == variableId) {
            setController((HaymarketHeaderViewController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setEnv(@Nullable Environment Env) {
        this.mEnv = Env;
    }
    /**
     * Sets 0x8, which matches the listener, email and visibility masks (0x8 & 0x19 is nonzero);
     * the login label, under 0x10 only, is not redone.
     */
    public void setController(@Nullable HaymarketHeaderViewController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the controller's email observable and field 1 its isLoggedIn
        // observable, as registered in executeBindings; other ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeControllerEmail((ObservableField<String>) object, fieldId);
            case 1 :
                return onChangeControllerIsLoggedIn((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControllerEmail(ObservableField<String> ControllerEmail, int fieldId) {
        // Only a change reported with BR._all marks the email dirty; returning true tells the base
        // class that a rebind is needed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeControllerIsLoggedIn(ObservableBoolean ControllerIsLoggedIn, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Bits are copied and cleared under the lock, so changes made during binding set fresh
        // bits for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        HaymarketHeaderViewController controller = mController;
        java.lang.String controllerEmailGet = null;
        View.OnClickListener controllerOnLoginClickAndroidViewViewOnClickListener = null;
        int controllerIsLoggedInViewVISIBLEViewGONE = 0;
        View.OnClickListener controllerOnEmailClickAndroidViewViewOnClickListener = null;
        boolean controllerIsLoggedInGet = false;
        ObservableField<String> controllerEmail = null;
        int controllerIsLoggedInViewGONEViewVISIBLE = 0;
        java.lang.String javaLangStringLangLabelLogin = "lang.label.login";
        ObservableBoolean controllerIsLoggedIn = null;

        // 0x1b is 0x10|0x8|0x2|0x1, the union of the masks below, so the controller is read only
        // when one of them applies.
        if ((dirtyFlags & 0x1bL) != 0) {


            if ((dirtyFlags & 0x18L) != 0) {

                    // With a null controller both listeners stay null, which clears the views'
                    // click handlers below.
                    if (controller != null) {
                        // read controller::onEmailClick
                        controllerOnEmailClickAndroidViewViewOnClickListener = (((mControllerOnEmailClickAndroidViewViewOnClickListener == null) ? (mControllerOnEmailClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerOnEmailClickAndroidViewViewOnClickListener).setValue(controller));
                    // read controller::onLoginClick
                    controllerOnLoginClickAndroidViewViewOnClickListener = (((mControllerOnLoginClickAndroidViewViewOnClickListener == null) ? (mControllerOnLoginClickAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mControllerOnLoginClickAndroidViewViewOnClickListener).setValue(controller));
                }
            }
            if ((dirtyFlags & 0x19L) != 0) {


                    if (controller != null) {
                        // read controller::email
                        controllerEmail = controller.getEmail();
                    }
                    // Moves the watch for local field 0 to the current email observable, so later
                    // set() calls on it reach onFieldChange.
                    updateRegistration(0, controllerEmail);


                    if (controllerEmail != null) {
                        // read controller::email.get()
                        controllerEmailGet = controllerEmail.get();
                    }
            }
            if ((dirtyFlags & 0x1aL) != 0) {


                    if (controller != null) {
                        // read controller::isLoggedIn
                        controllerIsLoggedIn = controller.isLoggedIn();
                    }
                    updateRegistration(1, controllerIsLoggedIn);


                    if (controllerIsLoggedIn != null) {
                        // read controller::isLoggedIn.get()
                        controllerIsLoggedInGet = controllerIsLoggedIn.get();
                    }
                // The extra bits 0x20 to 0x100 record which branch was taken and are not tested
                // again in this method.
                if((dirtyFlags & 0x1aL) != 0) {
                    if(controllerIsLoggedInGet) {
                            dirtyFlags |= 0x140L;
                    }
                    else {
                            dirtyFlags |= 0xa0L;
                    }
                }
                    // read controllerIsLoggedIn.get() ? View.VISIBLE : View.GONE
                    controllerIsLoggedInViewVISIBLEViewGONE = ((controllerIsLoggedInGet) ? (View.VISIBLE) : (View.GONE));
                    // read controllerIsLoggedIn.get() ? View.GONE : View.VISIBLE
                    controllerIsLoggedInViewGONEViewVISIBLE = ((controllerIsLoggedInGet) ? (View.GONE) : (View.VISIBLE));
            }
        }
        if ((dirtyFlags & 0x18L) != 0) {

            this.login.setOnClickListener(controllerOnLoginClickAndroidViewViewOnClickListener);
            this.title.setOnClickListener(controllerOnEmailClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            this.login.setVisibility(controllerIsLoggedInViewGONEViewVISIBLE);
            this.title.setVisibility(controllerIsLoggedInViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x10L) != 0) {

            // The login label comes from the config key lang.label.login and is set only on full
            // invalidation, since no other change affects it.
            BindingAdapters.setConfigText(this.login, javaLangStringLangLabelLogin, false, false, null);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // Passes null when there is no controller or email observable.
            TextViewBindingAdapter.setText(this.title, controllerEmailGet);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private HaymarketHeaderViewController value;
        /**
         * Returns null for a null controller, so the view gets no listener rather than one that
         * would call a null target.
         */
        public OnClickListenerImpl setValue(HaymarketHeaderViewController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Forwards a title click to the controller's onEmailClick.
            this.value.onEmailClick(arg0);
        }
    }
    public static class OnClickListenerImpl1 implements View.OnClickListener{
        private HaymarketHeaderViewController value;
        public OnClickListenerImpl1 setValue(HaymarketHeaderViewController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Forwards a login click to the controller's onLoginClick.
            this.value.onLoginClick(arg0);
        }
    }
}
