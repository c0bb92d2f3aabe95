// Stand-in for MediaPipe tasks-vision's MPImage (com.google.mediapipe:tasks-vision is served by no
// registry here). It only carries the bitmap it was built from.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
