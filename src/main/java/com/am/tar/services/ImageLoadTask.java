/*
 * Loads an image from a URL off the main thread and shows it in the ImageView given at
 * construction: doInBackground fetches and decodes on a worker thread, and onPostExecute sets the
 * bitmap on the UI thread.
 */
package com.am.tar.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Long, Bitmap> {

    ImageView imageView;

    @Override
    protected Bitmap doInBackground(String... params) {
       return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showBitmap(result);
    }

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Reads only the first parameter; on any error it logs and returns null, and that null is
     * still passed to the view.
     */
    protected Bitmap decodeBitmap(String... params) {
        Bitmap result = null;
        String urlString = params[0];
        try {
            URL url = new URL(urlString);
            InputStream in = url.openStream();
            // decodeStream returns null for data it cannot decode.
            result = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    protected void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

}
