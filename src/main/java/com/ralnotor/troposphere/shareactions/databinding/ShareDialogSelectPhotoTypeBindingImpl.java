/*
 * The concrete binding of the share type dialog. It takes the LinearLayout root and its three
 * Buttons from mapBindings, gives each button its own click listener and sends each click to the
 * handler with the current url. mDirtyFlags holds pending work: 0x1 for handler, 0x2 for url and
 * 0x4 for a full invalidate. executeBindings acts only on 0x4, where it attaches the listeners.
 * Clicks read mHandler and mUrl at click time.
 */
package com.ralnotor.troposphere.shareactions.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.shareactions.BR;
import com.ralnotor.troposphere.shareactions.ShareActionsController;
import com.ralnotor.troposphere.shareactions.generated.callback.OnClickListener;

public class ShareDialogSelectPhotoTypeBindingImpl extends ShareDialogSelectPhotoTypeBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts and no views with ids, so mapBindings finds the four views
        // only by their binding tags.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final Button mboundView1;
    @NonNull
    private final Button mboundView2;
    @NonNull
    private final Button mboundView3;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback1;
    @Nullable
    private final View.OnClickListener mCallback2;
    @Nullable
    private final View.OnClickListener mCallback3;
    // field dirtyness tracking
    private long mDirtyFlags = -1L;

    public ShareDialogSelectPhotoTypeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects 4 tagged views from root; their array positions 0 to 3 become
        // mboundView0 to mboundView3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ShareDialogSelectPhotoTypeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields: neither variable is observable, so no field listeners exist and
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // Binding tags are cleared once the views are mapped; setRootTag then marks root as
        // belonging to this binding.
        this.mboundView0.setTag(null);
        this.mboundView1 = (Button) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (Button) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnClickListener(this, 2);
        mCallback3 = new OnClickListener(this, 3);
        // Sets 0x4, so the first executeBindings attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x4 alone drives the only work executeBindings
                // does.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit counts as pending, even 0x1 or 0x2, which executeBindings does nothing with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids such as BR.controller (1) return false, so the caller learns this layout did
        // not take the variable; a value of the wrong type throws ClassCastException at the cast.
        if (BR.handler == variableId) {
            setHandler((ShareActionsController) variable);
        }
        else if (BR.url == variableId) {
            setUrl((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHandler(@Nullable ShareActionsController Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // The bit is set under the same lock that executeBindings uses to take and clear the
            // flags.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }
    public void setUrl(@Nullable String Url) {
        this.mUrl = Url;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.url);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and resetting under the lock means a setter running at the same time leaves
            // its bit for the next pass instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
        if ((dirtyFlags & 0x4L) != 0) {
            // api target 1

            this.mboundView1.setOnClickListener(mCallback1);
            // Listeners are set only on a full invalidate; because they read handler and url when
            // clicked, later setter calls need no new listeners.
            this.mboundView2.setOnClickListener(mCallback2);
            this.mboundView3.setOnClickListener(mCallback3);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // handler
        ShareActionsController handler = mHandler;
        // url
        String url = mUrl;
        // handler != null
        boolean handlerJavaLangObjectNull = (handler) != (null);
        // A click before a handler is set does nothing: with handler null and source 2, this
        // returns without sharing.
        if (!handlerJavaLangObjectNull) {
            return;
        }
        switch(sourceId) {
            // url may be null if setUrl was never called; it reaches the handler unchanged.
            case 1: {
                // handler.openInExternalBrowser(url)
                handler.openInExternalBrowser(url);
                break;
            }
            case 2: {
                // handler.share(url)
                handler.share(url);
                break;
            }
            case 3: {
                // handler.download(url)
                handler.download(url);
                break;
            }
        }
    }
}
