/*
 * Downloads one image over HTTP on a background AsyncTask and hands it back as a Result<Bitmap>.
 * download stores the caller's callback in a field and starts a new DownloadTask with RequestLink
 * as its only argument. doInBackground connects, decodes the stream into myBitmap and disconnects.
 * onPostExecute then runs on the main thread and reports either the bitmap or an error Result. The
 * callback field belongs to the handler, so a later download call replaces the callback that any
 * still-running task reads when it finishes.
 */
package com.telvono.parkeasy_android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadHttpHandler extends HttpRequestHandler {
    private static final String TAG = "ImageDownloadHttpHandler";
    private AsyncResult<Result<Bitmap>> downloadResult;

    public ImageDownloadHttpHandler(String path) {
        // The base result handler is null, so results reach callers only through the callback
        // given to download.
        super(path, null);
    }

    public void download(AsyncResult<Result<Bitmap>> returnCallback) {
        downloadResult = returnCallback;
        // Each call starts a fresh task, and the URL string arrives in doInBackground as urls[0].
        new DownloadTask().execute(RequestLink);
    }

    /**
     * The inherited request path does nothing on this class, so download is the only way to fetch.
     */
    @Deprecated
    @Override
    public void makeRequest() {

    }

    private class DownloadTask extends AsyncTask<String,Void,Void> {
        Bitmap myBitmap;

        @Override
        protected Void doInBackground(String... urls) {

            String path;
            HttpURLConnection conn = null;

            try {
                path = urls[0];
                URL url = new URL(path);
                // This is a static HttpURLConnection setting, so it applies to every connection in
                // the process and not only this one.
                HttpURLConnection.setFollowRedirects(true);
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setConnectTimeout(15000); //set timeout to 15 seconds
                conn.connect();

                InputStream in = conn.getInputStream();
                try {
                    // decodeStream returns null when the bytes are not a decodable image, and
                    // onPostExecute then reports failure just as it does for a thrown exception.
                    myBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                Log.d(TAG, "download image, completed");
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "download image, socket timeout: " + e.getMessage() + ", " + e.getLocalizedMessage());
                // Any failure, whether a malformed URL, a timeout or an I/O error, leaves myBitmap
                // null so the error branch runs.
                myBitmap = null;
            }
            finally {
                if (conn != null)
                    conn.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // With no callback set, the downloaded bitmap is simply dropped.
            if (downloadResult != null) {
                if (myBitmap != null)
                    downloadResult.onComplete(new Result<>(true, myBitmap));
                else {
                    Result.Error error = new Result.Error("cant download");
                    downloadResult.onComplete(new Result<>(error));
                }
            }
        }
    }
}
