// Stand-in for MediaPipe tasks-vision's BitmapExtractor: gives back the Bitmap an MPImage holds.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {}

    public static Bitmap extract(MPImage image) {
        return image.bitmap;
    }
}
