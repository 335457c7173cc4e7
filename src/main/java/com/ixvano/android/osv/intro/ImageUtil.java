/*
 * Converts images between drawable resources, Bitmaps and PNG-encoded byte arrays, which are used
 * to store and show introduction pictures.
 */
package com.ixvano.android.osv.intro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    private static Bitmap convertFromDrawableToBitmap(Drawable drawable) {
        // The cast throws ClassCastException for any drawable that is not a BitmapDrawable, such
        // as a vector or shape resource.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public static Bitmap convertFromByteToBitmap(byte[] imageByte){
        // Returns null when the bytes cannot be decoded, and a null array throws.
        return BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
    }

    public static byte[] convertFromBitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static byte[] convertFromDrawableToByte(Context context, int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        Bitmap image = convertFromDrawableToBitmap(drawable);
        return convertFromBitmapToByte(image);
    }

}
