// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), written
// for this project from its callers; not the published library.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Base of the generated binding classes: finds the layout's views, watches the observables the
 * bindings read, and re-runs {@link #executeBindings()} on the main thread after a change.
 * The binding is kept in its root view's plain tag (see {@link #setRootTag}); the callbacks it puts on
 * observables hold it weakly, so a binding whose root view is gone can be collected.
 */
public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout";
    private static Handler sMainHandler;

    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;
    private final FieldListener[] mLocalFieldListeners;
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = toBindingComponent(bindingComponent);
        mRoot = root;
        mLocalFieldListeners = new FieldListener[localFieldCount];
    }

    /** The outermost view of the layout. */
    public View getRoot() {
        return mRoot;
    }

    /** Marks every binding expression dirty and requests a rebind. */
    public abstract void invalidateAll();

    /** Whether some binding expression is dirty and waits for {@link #executePendingBindings()}. */
    public abstract boolean hasPendingBindings();

    /** Sets the layout variable with BR id variableId; false when the layout has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    /** Writes the dirty expressions to the views. */
    protected abstract void executeBindings();

    /** Called when the observable at localFieldId reports fieldId changed; true asks for a rebind. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Runs the pending bindings now, on the calling (main) thread. */
    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            // A change made while the bindings run: run them again afterwards.
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) return;
        mIsExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            mIsExecutingPendingBindings = false;
        }
    }

    /** Schedules {@link #executePendingBindings()} on the main thread, once until it runs. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) return;
            mPendingRebind = true;
        }
        mainHandler().post(mRebindRunnable);
    }

    /**
     * Watches observable for the expression at localFieldId: its property changes call
     * {@link #onFieldChange} and, when that returns true, {@link #requestRebind()}. Stops watching the
     * observable previously at that id. Returns true when the watched object changed.
     */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener listener = mLocalFieldListeners[localFieldId];
        if (observable == null) {
            return listener != null && listener.setTarget(null);
        }
        if (listener == null) {
            listener = new FieldListener(this, localFieldId);
            mLocalFieldListeners[localFieldId] = listener;
        }
        return listener.setTarget(observable);
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (onFieldChange(localFieldId, object, fieldId)) requestRebind();
    }

    /** Stores this binding as the root view's tag, after the generated code has cleared the "layout/..." tag. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    static ViewDataBinding getBinding(View view) {
        Object tag = view == null ? null : view.getTag();
        return tag instanceof ViewDataBinding ? (ViewDataBinding) tag : null;
    }

    /** Inflates layoutId through DataBindingUtil; fails when no module mapper knows the layout. */
    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        T binding = DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                toBindingComponent(bindingComponent));
        if (binding == null) {
            throw new IllegalStateException("No DataBinderMapper makes a binding for layout 0x"
                    + Integer.toHexString(layoutId) + "; androidx.databinding.DataBinderMapperImpl must add its module mapper");
        }
        return binding;
    }

    /** A new binding of layoutId on view, which must be that layout's root. */
    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind(toBindingComponent(bindingComponent), view, layoutId);
    }

    /**
     * Collects the layout's bound views into an array of numBindings: a view tagged "binding_N" goes to
     * index N, the root tagged "layout/<name>_N" to index N, and an untagged view whose id is a key of
     * viewsWithIds to the index mapped for it. Views already owned by another binding are skipped.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (getBinding(view) != null) return;
        Object tagObject = view.getTag();
        String tag = tagObject instanceof String ? (String) tagObject : null;
        int index = -1;
        if (tag != null && isRoot && tag.startsWith(LAYOUT_TAG_PREFIX)) {
            index = parseIndex(tag, tag.lastIndexOf('_') + 1);
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            index = parseIndex(tag, BINDING_TAG_PREFIX.length());
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0) {
            if (index >= bindings.length) {
                throw new IllegalStateException("View " + view + " maps to binding " + index + " of only " + bindings.length);
            }
            if (bindings[index] == null) bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    /** The decimal number from start to the end of tag, or -1 when that is not all digits. */
    private static int parseIndex(String tag, int start) {
        if (start <= 0 || start >= tag.length() || tag.length() - start > 9) return -1;
        int value = 0;
        for (int i = start; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (c < '0' || c > '9') return -1;
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private static DataBindingComponent toBindingComponent(Object bindingComponent) {
        if (bindingComponent == null) return null;
        if (!(bindingComponent instanceof DataBindingComponent)) {
            throw new IllegalArgumentException("bindingComponent must be a DataBindingComponent, not "
                    + bindingComponent.getClass().getName());
        }
        return (DataBindingComponent) bindingComponent;
    }

    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
        return sMainHandler;
    }

    /** Layouts included in a binding layout. This project's layouts include none, so it carries nothing. */
    public static class IncludedLayouts {
    }

    /** The callback one local field puts on its observable; it holds the binding weakly. */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> mBinding;
        private final int mLocalFieldId;
        private volatile Observable mTarget;

        FieldListener(ViewDataBinding binding, int localFieldId) {
            mBinding = new WeakReference<>(binding);
            mLocalFieldId = localFieldId;
        }

        /**
         * Moves this callback to target (null: to nothing); true when the target changed. Called from
         * executeBindings on the main thread, or once the binding is gone; no lock, as notifications
         * arrive holding the observable's registry lock.
         */
        boolean setTarget(Observable target) {
            Observable old = mTarget;
            if (target == old) return false;
            mTarget = target;
            if (old != null) old.removeOnPropertyChangedCallback(this);
            if (target != null) target.addOnPropertyChangedCallback(this);
            return true;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding binding = mBinding.get();
            if (binding == null) {
                setTarget(null);
                return;
            }
            if (sender != mTarget) return;
            binding.handleFieldChange(mLocalFieldId, sender, propertyId);
        }
    }
}
