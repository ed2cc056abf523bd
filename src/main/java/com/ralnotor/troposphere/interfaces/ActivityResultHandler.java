package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/** Gets the activity result of one request code. */
public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
