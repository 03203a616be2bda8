/*
 * Decodes a drawable resource id into a Bitmap through the context's resources.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	public static Bitmap      loadBitmap(Context context,int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

}
