// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), written
// for this project from its callers; not the published library.
package androidx.databinding;

/** Holder of instance binding adapters; the app's layouts use only static adapters, so it is empty. */
public interface DataBindingComponent {
}
