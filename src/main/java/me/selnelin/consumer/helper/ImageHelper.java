package me.selnelin.consumer.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Image helpers for the partner (driver) photos.
 */
public class ImageHelper {

    //a circular drawable of the bitmap
    public static Drawable conventToRoundedImage(Bitmap src, Context context) {
        RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(context.getResources(), src);
        roundedImage.setCircular(true);

        return roundedImage;
    }
}
