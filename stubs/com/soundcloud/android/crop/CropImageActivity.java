/*
 * Small working replacement for android-crop's CropImageActivity, which no registry serves:
 * reads the picture in the intent's data, cuts the largest centred part of the aspect given by
 * the extras aspect_x and aspect_y, writes it to the uri in "output" and returns RESULT_OK with
 * "output"; a picture it cannot read returns RESULT_CANCELED. It shows no cropping screen.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final String LOG_TAG = CropImageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra("output");
        // Missing aspect extras give a square crop here, unlike android-crop, which then lets the
        // crop take any shape.
        int aspectX = intent.getIntExtra("aspect_x", 1);
        int aspectY = intent.getIntExtra("aspect_y", 1);

        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) {
                throw new IOException("Unreadable picture " + intent.getData());
            }
            int width = Math.min(source.getWidth(), source.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(source,
                    (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);

            Bitmap.CompressFormat format = output.getPath().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(format, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra("output", output));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot crop the picture", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
