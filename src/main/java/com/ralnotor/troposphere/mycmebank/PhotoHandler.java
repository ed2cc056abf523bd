/*
 * Gets a photo for the controller from either a gallery picker or a camera app, runs it through
 * PhotoScaler, and hands the result to the controller's setPhoto. The handler registers itself
 * with the controller's activity for both request codes, so that activity's result callback routes
 * back to onActivityResult. For camera capture, takePhoto first creates the file the camera writes
 * into and keeps it in mPhotoFile, which onActivityResult later reads. The gallery path instead
 * takes the URI returned in the result intent.
 */
package com.ralnotor.troposphere.mycmebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.IOUtil;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to handle the results returned from an intent
 */
public class PhotoHandler extends ContextWrapper implements ActivityResultHandler {
    static final int REQUEST_CODE_SELECT_PHOTO = 103;
    static final int REQUEST_CODE_TAKE_PHOTO = 102;
    private MyCmeBankController mController;
    private File mPhotoFile;

    /**
     * Creates a handler
     * @param controller The controller instance
     */
    public PhotoHandler(MyCmeBankController controller) {
        super(controller);
        mController  = controller;
        controller.getActivity().addActivityResultHandler(REQUEST_CODE_SELECT_PHOTO, this);
        controller.getActivity().addActivityResultHandler(REQUEST_CODE_TAKE_PHOTO, this);
    }

    private Intent createCameraAppIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size image into mPhotoFile through a content URI from the
        // app's FileProvider, whose authority is the package name plus .fileprovider; mPhotoFile
        // must be set before this call.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        return intent;
    }

    /**
     * Lets the user select a photo from the Gallery or take one with the camera, showing a dialog
     * to choose when both are available.
     */
    void startPhotoIntent() {
        boolean canSelect = isActionSupported(Intent.ACTION_PICK, "image/*");
        boolean canTake = isActionSupported(MediaStore.ACTION_IMAGE_CAPTURE, null);

        // When neither action resolves to an installed app, nothing happens and no feedback is
        // shown.
        if (canTake && canSelect) {
            showChooseOptionsDialog();
        } else if (canTake) {
            takePhoto();
        } else if (canSelect) {
            selectPhoto();
        }
    }

    private boolean isActionSupported(String action, String type) {
        Intent intent = new Intent(action);
        if (type != null) {
            intent.setType(type);
        }
        return intent.resolveActivity(getPackageManager()) != null;
    }

    private void showChooseOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(Config.getString(mController.getAddress("lang.label.take_photo")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                });
        builder.setNeutralButton(Config.getString(mController.getAddress("lang.label.choose_from_library")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectPhoto();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the camera app so the user can take a photo
     */
    public void takePhoto() {
        try {
            // If the temp file cannot be created, the IOException is swallowed and no camera app
            // is started.
            mPhotoFile = IOUtil.createTempFile(this, null, "PHOTO", "JPG");
            startIntent(createCameraAppIntent(), REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            // no op
        }
    }

    private void startIntent(Intent intent, int requestCode) {
        // Returns quietly if no app can handle the intent.
        if (intent.resolveActivity(getPackageManager()) == null) return;
        mController.getActivity().startActivityForResult(intent, requestCode);
    }

    private void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startIntent(intent, REQUEST_CODE_SELECT_PHOTO);
    }

    int getMaxSize() {
        // Read from Config on every call; PhotoScaler treats a value of zero or less as no size
        // limit.
        return Config.getInt(mController.getAddress("edit.max_size"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the controller's photo unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri photoUri = (requestCode == REQUEST_CODE_SELECT_PHOTO)
                    ? data.getData() : Uri.fromFile(mPhotoFile);

            // The URI passed to setPhoto is the original when no scaling is needed, a new scaled
            // JPEG file otherwise, or null when scaling fails.
            Uri res = PhotoScaler.scalePhoto(mController.getActivity(), photoUri, getMaxSize());
            mController.setPhoto(res);
        }
    }
}
