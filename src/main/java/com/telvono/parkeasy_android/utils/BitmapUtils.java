package com.telvono.parkeasy_android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from the bytes stored in the photo database.
 */
public class BitmapUtils {

    /**
     * Lossless PNG, so a stored photo decodes back to the same pixels. Photo measures its size
     * with this encoding.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Null when the bytes are not an image.
     */
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Scales a bitmap down, keeping its aspect ratio, until getBytes gives fewer than maxBytes.
     * A bitmap already under the limit comes back unchanged. The result is handed to the callback
     * on the UI thread; it fails only if even a 1x1 bitmap is too large.
     */
    public static class CompressBitmapTask extends AsyncTask<Bitmap, Void, Result<Bitmap>> {
        private int maxBytes;
        private AsyncResult<Result<Bitmap>> callback;

        public CompressBitmapTask(int maxBytes, AsyncResult<Result<Bitmap>> callback) {
            this.maxBytes = maxBytes;
            this.callback = callback;
        }

        @Override
        protected Result<Bitmap> doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            int size = getBytes(bitmap).length;
            while (size >= maxBytes) {
                if (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1) {
                    return new Result<>(new Result.Error("Bitmap cannot be compressed under " + maxBytes + " bytes"));
                }
                // The encoded size follows the pixel count, so the sides shrink by the square
                // root of the ratio; 0.9 keeps each round a real step down.
                double scale = Math.min(0.9, Math.sqrt((double) maxBytes / size) * 0.9);
                int width = Math.max(1, (int) (bitmap.getWidth() * scale));
                int height = Math.max(1, (int) (bitmap.getHeight() * scale));
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                size = getBytes(bitmap).length;
            }
            return new Result<>(true, bitmap);
        }

        @Override
        protected void onPostExecute(Result<Bitmap> result) {
            callback.onComplete(result);
        }
    }
}
