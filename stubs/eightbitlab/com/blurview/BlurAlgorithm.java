// Stand-in for BlurView (com.eightbitlab:blurview / com.github.Dimezis:BlurView, not served): the blur applied to the captured picture.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    /** Blurs the bitmap (in place where possible) and returns the blurred bitmap. */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    void destroy();
}
