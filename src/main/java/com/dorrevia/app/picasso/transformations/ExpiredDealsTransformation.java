/*
 * Turns a deal image grey for expired deals: it draws the source through a zero-saturation color
 * filter onto a new ARGB_8888 bitmap of the same size.
 */
package com.dorrevia.app.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that greys the image of an expired deal.
 */
public class ExpiredDealsTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix grey = new ColorMatrix();
        // Saturation 0 maps each pixel's color to a grey of its luminance and keeps its alpha.
        grey.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(grey));
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        // Picasso requires a transformation that returns a new bitmap to recycle the source.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // The key is constant because the transformation takes no parameters. Picasso uses it to
        // cache the greyed result apart from the plain image.
        return "ExpiredDeal()";
    }

}
