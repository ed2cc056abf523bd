package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowActivity;

/** The simulated device's other apps: installed for an intent filter; a camera or gallery answering a request. */
public final class DeviceApps {
    private DeviceApps() {
    }

    /** Installs an app whose activity takes that filter (category DEFAULT added). */
    public static void install(Context context, String name, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    public static void installPhotoApps(Context context) throws Exception {
        install(context, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        install(context, "gallery", new IntentFilter(Intent.ACTION_PICK, "image/*"));
    }

    /**
     * Answers the activity's pending request: "camera" writes the file's bytes to the request's
     * EXTRA_OUTPUT, "pick" returns the file's URI, "cancel" cancels it. False when no such request is pending.
     */
    public static boolean answer(Activity activity, String how, File file) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Uri output = request == null ? null : request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (request == null || how.equals("camera") && output == null) {
            return false;
        }
        Intent data = null;
        if (how.equals("camera")) {
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
                stream.write(Files.readAllBytes(file.toPath()));
            }
        } else if (how.equals("pick")) {
            data = new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        }
        shadow.receiveResult(request.intent, how.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return true;
    }
}
