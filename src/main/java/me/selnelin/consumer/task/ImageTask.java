/*
 * Downloads one image in the background, decodes it into a Bitmap and passes it, with the caller's
 * action tag, to the listener on the UI thread. URLs containing "facebook" are fetched with a
 * plain connection. All others send the stored token as a Bearer Authorization header. Every
 * failure is printed and yields a null Bitmap rather than an exception.
 */
package me.selnelin.consumer.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageTask extends AsyncTask<Void,Void,Bitmap> {

    private ImageCallbackListener listener;
    private String actionTag;
    private String url;
    private String token;

    public ImageTask(ImageCallbackListener listener, String actionTag, String url, String token) {
        this.listener = listener;
        this.actionTag = actionTag;
        this.url = url;
        this.token = token;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result;
        if (this.url == null) {
            result = null;
        } else if (this.url.indexOf("facebook") > -1) {
            result = getFacebookImage();
        } else {
            result = getImage();
        }
        return result;
    }

    /**
     * Public, but it performs network I/O, so a direct call must also run off the main thread,
     * where Android forbids networking.
     */
    public Bitmap getImage() {
        Bitmap b = null;
        try {
            URL url = new URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Authorization", "Bearer " + token);
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // decodeStream returns null when the bytes are not a decodable image, so a
                // non-image response also ends as null.
                b = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnects whether or not decoding succeeded.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public Bitmap getFacebookImage() {
        Bitmap b = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            // getContent is cast to InputStream. If that cast or the request fails, the exception
            // is printed and null returned.
            InputStream is = (InputStream) connection.getContent();
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){
        // The tag lets one listener tell apart several image requests it started.
        listener.onTaskCompleted(bitmap, actionTag);
    }

    public interface ImageCallbackListener {
        public void onTaskCompleted(Bitmap photo, String actionTag);
    }

}
