// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), written
// for this project from its callers; not the published library.
package androidx.databinding;

/** A boolean that notifies its callbacks (field id 0) when {@link #set} changes it. */
public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
