/*
 * Fetches an image for a caller. getImage or getRoundImage records which shape was asked for, then
 * starts an ImageTask with the stored access token. The task hands the resulting Bitmap back
 * through onTaskCompleted to the registered ImageServiceCallBackListener, so that listener must be
 * set before a request completes.
 */
package me.selnelin.consumer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import me.selnelin.consumer.task.ImageTask;

public class ImageService implements ImageTask.ImageCallbackListener
{
    private Context context;
    private ImageServiceCallBackListener imageServiceCallBackListener;
    /**
     * Each public request method sets this before the fetch; it is only written in this class.
     */
    private boolean isRequestRoundImage;

    public ImageService(Context context)
    {
        super();
        this.context    = context;
    }

    public void setImageServiceCallBackListener(ImageServiceCallBackListener imageServiceCallBackListener)
    {
        this.imageServiceCallBackListener   = imageServiceCallBackListener;
    }

    public void getRoundImage(String actionTag,String imageUrl)
    {
        isRequestRoundImage = true;
        getImageFromBackend(actionTag, imageUrl);
    }

    public void getImage(String actionTag,String imageUrl)
    {
        isRequestRoundImage = false;
        getImageFromBackend(actionTag, imageUrl);
    }

    private void getImageFromBackend(String actionTag,String imageUrl)
    {
        SharedPreferences sharedPref    = context.getSharedPreferences("user information preference",
                Context.MODE_PRIVATE);
        // Passes the token saved under "access token", or an empty string when none is stored.
        ImageTask imageTask = new ImageTask(this,actionTag,imageUrl, sharedPref.getString("access token",""));
        imageTask.execute();
    }

    public interface ImageServiceCallBackListener
    {
        public void imageServiceCallback(Bitmap rImage);
    }

    /**
     * actionTag is ignored, so results of overlapping requests all reach the same listener and are
     * not told apart.
     */
    @Override
    public void onTaskCompleted(Bitmap result,String actionTag)
    {
        imageServiceCallBackListener.imageServiceCallback(result);
    }
}
