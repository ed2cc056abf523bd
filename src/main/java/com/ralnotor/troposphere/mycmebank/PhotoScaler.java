/*
 * Shrinks a photo whose width or height exceeds a maximum and writes the result as a JPEG temp
 * file. scalePhoto first reads only the image bounds. If scaling is needed, it decodes a
 * subsampled bitmap, resizes it to fit and compresses it, retrying at smaller target sizes when
 * decoding runs out of memory.
 */
package com.ralnotor.troposphere.mycmebank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class PhotoScaler {
    static boolean isPhotoTooBig(Uri sourceUri, int maxSize) {
        // A limit of zero or less disables scaling, and a photo whose bounds cannot be read counts
        // as small enough, so the original URI is kept.
        if (maxSize <= 0) {
            return false;
        }

        try {
            BitmapFactory.Options bitmapOptions = decodeBitmapSize(sourceUri);
            return bitmapOptions.outWidth > maxSize || bitmapOptions.outHeight > maxSize;

        } catch (IOException e) {
            return false;
        }
    }

    static Uri scalePhoto(Context context, Uri sourceUri, int maxSize) {
        if (!isPhotoTooBig(sourceUri, maxSize)) {
            return sourceUri;
        }

        // Target fractions of maxSize, tried in order. Only an OutOfMemoryError moves on to the
        // next one; any other failure inside scaleImage makes it return null, which is returned at
        // once.
        float[] factors = {
                1f,
                0.75f,
                0.5f
        };

        for (float currentFactor : factors) {
            try {
                return scaleImage(currentFactor, sourceUri, maxSize);
            } catch (OutOfMemoryError e) {
                // retry with the next, smaller target size
            }
        }

        // Reached only when all three attempts ran out of memory.
        showOutOfMemoryDialog(context);
        return null;
    }

    /** Shown on the activity's context: a dialog needs its window. */
    private static void showOutOfMemoryDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Out of memory")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static Uri scaleImage(float factor, Uri sourceUri, int maxSize) {
        float fMax = maxSize * factor;

        try {
            BitmapFactory.Options bitmapOptions = decodeBitmapSize(sourceUri);

            // Ratio that makes the longer side fit fMax; 4000x3000 with maxSize 1000 at factor 1
            // gives max(4.0, 3.0) = 4.0.
            float scale = Math.max(bitmapOptions.outWidth / fMax, bitmapOptions.outHeight / fMax);

            // The truncated ratio becomes inSampleSize, so the decoder reads a reduced bitmap no
            // smaller than the target, keeping memory low before the exact resize.
            Bitmap bitmap = decodeBitmapFile(sourceUri, (int) scale);

            // Continuing the example, the target is 4000/4 by 3000/4, which is 1000x750.
            int targetW = (int) (bitmapOptions.outWidth / scale);
            int targetH = (int) (bitmapOptions.outHeight / scale);

            bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);

            File tempFile = compressBitmap(bitmap);

            return Uri.fromFile(tempFile);

        } catch (Exception e) {
            return null;
        }
    }

    private static File compressBitmap(Bitmap bitmap) throws IOException {
        File compressed = IOUtil.createTempFile(BaseApp.getInstance(), "photos", "PHOTO_SCALED", "JPG");

        try (FileOutputStream stream = new FileOutputStream(compressed)) {
            // Writes JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }

        return compressed;
    }

    private static BitmapFactory.Options decodeBitmapSize(Uri uri) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Fills only outWidth and outHeight without allocating pixels.
        bitmapOptions.inJustDecodeBounds = true;

        try (InputStream inputStream = BaseApp.getInstance().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        }
        return bitmapOptions;
    }


    private static Bitmap decodeBitmapFile(Uri uri, int inSampleSize) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inSampleSize = inSampleSize;

        // A fresh stream is opened because the bounds pass already consumed its own.
        try (InputStream inputStream = BaseApp.getInstance().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        }
    }

}
