// Stand-in for MediaPipe tasks-vision's FaceLandmarker (com.google.mediapipe:tasks-vision is served
// by no registry here, and no model can be fetched). It keeps MediaPipe's rules: creation fails when
// the model asset is not in the app's assets, detect() works only in IMAGE mode and detectForVideo()
// only in VIDEO mode with increasing timestamps. In place of the model it finds the face region of
// the bitmap (the bounding box of the pixels that differ clearly from the border colour) and places
// a fixed 478-point face template into that box: a front template for a left-right balanced region,
// a side template (facing away from the region's heavier half) otherwise. No region, no face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceLandmarker {
    private static final int LANDMARKS = 478;
    /** Sum of the channel differences above which a pixel counts as part of the figure. */
    private static final int CLEAR_DIFFERENCE = 96;

    /**
     * Mesh indices at a face's features: {index, front u, front v, side u, side v}, with u and v
     * fractions of the face box; the side template faces right. All other points fill the face
     * oval.
     */
    private static final float[][] FEATURES = {
        {10, .50f, .05f, .50f, .02f},     // forehead top
        {9, .50f, .36f, .86f, .36f},      // glabella
        {168, .50f, .40f, .84f, .40f},    // nasion
        {6, .50f, .44f, .87f, .44f},      // nose bridge
        {197, .50f, .49f, .90f, .48f},
        {195, .50f, .53f, .93f, .52f},
        {5, .50f, .57f, .96f, .55f},
        {4, .50f, .61f, .99f, .595f},     // columella top
        {1, .50f, .62f, .985f, .58f},     // nose tip
        {2, .50f, .66f, .91f, .62f},      // subnasale
        {0, .50f, .70f, .92f, .67f},      // upper lip
        {13, .50f, .72f, .905f, .70f},
        {14, .50f, .74f, .90f, .72f},
        {17, .50f, .77f, .88f, .77f},     // lower lip bottom
        {199, .50f, .88f, .85f, .86f},    // chin front
        {152, .50f, .98f, .80f, .97f},    // menton
        {33, .22f, .41f, .70f, .40f},     // eye corners and lids
        {133, .40f, .43f, .78f, .405f},
        {159, .31f, .40f, .74f, .39f},
        {145, .31f, .44f, .74f, .42f},
        {263, .78f, .41f, .80f, .40f},
        {362, .60f, .43f, .83f, .405f},
        {386, .69f, .40f, .815f, .395f},
        {374, .69f, .44f, .815f, .415f},
        {468, .31f, .42f, .74f, .405f},   // iris centres
        {473, .69f, .42f, .815f, .405f},
        {234, .02f, .50f, .50f, .45f},    // cheekbones and face contour
        {454, .98f, .50f, .80f, .47f},
        {127, .03f, .42f, .48f, .40f},
        {93, .04f, .58f, .50f, .52f},
        {356, .97f, .42f, .78f, .42f},
        {323, .96f, .58f, .80f, .52f},
        {172, .12f, .82f, .40f, .90f},    // jaw angles
        {397, .88f, .82f, .70f, .88f},
        {61, .38f, .73f, .84f, .71f},     // mouth corners
        {291, .62f, .73f, .88f, .71f},
    };
    private static final float[][] FRONT = template(1);
    private static final float[][] SIDE = template(3);

    private final RunningMode runningMode;
    private final int numFaces;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.runningMode = options.runningMode;
        this.numFaces = options.numFaces;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        String path = options.baseOptions.modelAssetPath();
        try {
            context.getAssets().open(path).close();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open the model asset " + path, e);
        }
        return new FaceLandmarker(options);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        checkMode(RunningMode.IMAGE);
        return findFaces(BitmapExtractor.extract(image));
    }

    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        checkMode(RunningMode.VIDEO);
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Input timestamp must be monotonically increasing.");
        }
        lastTimestampMs = timestampMs;
        return findFaces(BitmapExtractor.extract(image));
    }

    public void close() {
        closed = true;
    }

    private void checkMode(RunningMode mode) {
        if (closed) throw new IllegalStateException("FaceLandmarker is closed.");
        if (runningMode != mode) {
            throw new IllegalArgumentException("Task is not initialized with the " + mode + " mode. Current running mode: " + runningMode);
        }
    }

    private FaceLandmarkerResult findFaces(Bitmap bitmap) {
        List<NormalizedLandmark> face = numFaces > 0 ? findFace(bitmap) : null;
        return new FaceLandmarkerResult(face == null
                ? Collections.<List<NormalizedLandmark>>emptyList()
                : Collections.singletonList(face));
    }

    /** The template placed into the figure's bounding box, or null when the image has no figure. */
    private static List<NormalizedLandmark> findFace(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);

        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                r += (px[i] >> 16) & 0xFF;
                g += (px[i] >> 8) & 0xFF;
                b += px[i] & 0xFF;
                n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);

        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        long sumX = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int diff = Math.abs(((c >> 16) & 0xFF) - br) + Math.abs(((c >> 8) & 0xFF) - bg) + Math.abs((c & 0xFF) - bb);
            if (diff > CLEAR_DIFFERENCE) {
                int x = i % w, y = i / w;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                sumX += x;
                count++;
            }
        }
        // Fewer than 1% of the pixels is noise, not a face.
        if (count < px.length / 100) return null;

        float boxW = maxX - minX, boxH = maxY - minY;
        // A front face is balanced left to right; a profile has its mass towards the back of the
        // head, so the face points to the lighter side.
        float offset = ((float) sumX / count - (minX + maxX) / 2f) / boxW;
        boolean side = Math.abs(offset) > 0.03f;
        boolean mirror = side && offset > 0f;
        float[][] template = side ? SIDE : FRONT;

        List<NormalizedLandmark> landmarks = new ArrayList<>(LANDMARKS);
        for (float[] p : template) {
            float u = mirror ? 1f - p[0] : p[0];
            landmarks.add(NormalizedLandmark.create((minX + u * boxW) / w, (minY + p[1] * boxH) / h, 0f));
        }
        return landmarks;
    }

    /** Builds one template from the FEATURES columns starting at {@code column}. */
    private static float[][] template(int column) {
        float[][] points = new float[LANDMARKS][];
        for (float[] f : FEATURES) {
            points[(int) f[0]] = new float[] {f[column], f[column + 1]};
        }
        // Iris rings around the two iris centres.
        float ring = column == 1 ? .035f : .012f;
        float[][] around = {{ring, 0f}, {0f, -ring}, {-ring, 0f}, {0f, ring}};
        for (int centre : new int[] {468, 473}) {
            for (int k = 0; k < 4; k++) {
                points[centre + 1 + k] = new float[] {points[centre][0] + around[k][0], points[centre][1] + around[k][1]};
            }
        }
        // The rest spread evenly over the face oval (a sunflower spiral).
        for (int i = 0; i < LANDMARKS; i++) {
            if (points[i] != null) continue;
            double radius = Math.sqrt((i + 0.5) / LANDMARKS);
            double angle = i * 2.399963;
            points[i] = new float[] {(float) (.5 + .42 * radius * Math.cos(angle)), (float) (.5 + .46 * radius * Math.sin(angle))};
        }
        return points;
    }

    public static final class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int numFaces;

        private FaceLandmarkerOptions(Builder builder) {
            this.baseOptions = builder.baseOptions;
            this.runningMode = builder.runningMode;
            this.numFaces = builder.numFaces;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int numFaces = 1;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                this.numFaces = numFaces;
                return this;
            }

            // The confidence thresholds are taken as MediaPipe takes them; the region finder has
            // no scores to hold them against.
            public Builder setMinFaceDetectionConfidence(float confidence) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(float confidence) {
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
