// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.contracts;

import android.content.Context;

/**
 * A named setting with a default and a validator. The app's own settings enum (Kotlin)
 * implements it, so it must keep exactly these four abstract methods.
 */
public interface IORAConfigSetting {
    String keyName();

    String keyDescription();

    String getDefault(Context context);

    boolean isValid(String value);
}
