/*
 * Crops a Picasso image to its centred square and paints that square as a circle, for use as an
 * avatar.
 */
package com.dorrevia.app.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class AvatarTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap scaleBitmapImage) {
        // The side is the shorter dimension; a 200x120 image gives 120, with xPadding 40 and
        // yPadding 0.
        int targetWidth = Math.min(scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight());

        int xPadding = (scaleBitmapImage.getWidth() - targetWidth) / 2;
        int yPadding = (scaleBitmapImage.getHeight() - targetWidth) / 2;

        Bitmap outputBitmap = Bitmap.createBitmap(targetWidth, targetWidth,
                                                  scaleBitmapImage.getConfig());

        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        final BitmapShader shader = new BitmapShader(scaleBitmapImage, Shader.TileMode.CLAMP,
                                                     Shader.TileMode.CLAMP);
        // The padding moves the source so that its centre lands in the square.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-xPadding, -yPadding);
        shader.setLocalMatrix(matrix);

        paint.setShader(shader);
        // Anti-aliasing smooths the circle's edge.
        paint.setAntiAlias(true);
        float r = targetWidth / 2f;
        canvas.drawCircle(r, r, r, paint);
        // Picasso requires the input to be recycled when a different bitmap is returned.
        scaleBitmapImage.recycle();
        return outputBitmap;

    }

    @Override
    public String key() {
        // Picasso uses this key to cache the transformed image, so it must change whenever the
        // output would change.
        return "Circle ()";
    }

}
