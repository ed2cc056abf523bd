// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), written
// for this project from its callers; not the published library.
package androidx.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;

/** Adapter for android:text. */
public class TextViewBindingAdapter {
    private TextViewBindingAdapter() {
    }

    /** Sets text only when it differs from what the view shows, so the cursor and spans are not reset needlessly. */
    @BindingAdapter("android:text")
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old) return;
        if (text == null) {
            if (old == null || old.length() == 0) return;
        } else if (text instanceof Spanned || old instanceof Spanned) {
            if (text.equals(old)) return;
        } else if (sameChars(text, old)) {
            return;
        }
        view.setText(text);
    }

    private static boolean sameChars(CharSequence a, CharSequence b) {
        if (b == null || a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) return false;
        }
        return true;
    }
}
