/*
 * A contract for a bitmap transformation that also exposes a string key.
 */
package callback;

import android.graphics.Bitmap;

public interface BitmapTransform {

    Bitmap transform(Bitmap bitmap);

    String getKey();
}
