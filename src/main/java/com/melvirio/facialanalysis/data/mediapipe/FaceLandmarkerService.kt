/*
 * Wraps a MediaPipe FaceLandmarker that finds face landmarks in Android bitmaps. Instances come
 * only from the two companion factories, which pick IMAGE or VIDEO running mode and return null if
 * the model fails to load. Each instance must be driven by the method matching its mode: detect
 * for IMAGE and detectForVideo for VIDEO. Both wrap the result with a timing in DetectionResult,
 * and close releases the landmarker.
 */
package com.melvirio.facialanalysis.data.mediapipe

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

/**
 * Service to interact with MediaPipe Face Landmarker model
 */
class FaceLandmarkerService private constructor(
    private val faceLandmarker: FaceLandmarker
) {
    /**
     * Both factories share TAG and MODEL_PATH; MODEL_PATH names a model file that MediaPipe loads
     * from the app's assets.
     */
    companion object {
        private const val TAG = "FaceLandmarkerService"
        private const val MODEL_PATH = "face_landmarker.task"
        
        /**
         * Create Face Landmarker instance for STILL IMAGES (uses IMAGE mode)
         */
        fun createStillImageService(
            context: Context,
            numFaces: Int = 1,
            minFaceDetectionConfidence: Float = 0.5f,
            minFacePresenceConfidence: Float = 0.5f,
            minTrackingConfidence: Float = 0.5f
        ): FaceLandmarkerService? {
            // Any failure while building options or loading the model, such as a missing asset, is
            // logged and returned as null instead of being thrown.
            return try {
                val baseOptions = BaseOptions.builder()
                    .setModelAssetPath(MODEL_PATH)
                    .build()

                val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumFaces(numFaces)
                    .setMinFaceDetectionConfidence(minFaceDetectionConfidence)
                    .setMinFacePresenceConfidence(minFacePresenceConfidence)
                    .setMinTrackingConfidence(minTrackingConfidence)
                    .build()

                // The new service owns this landmarker and frees it only through close.
                val faceLandmarker = FaceLandmarker.createFromOptions(context, options)
                Log.d(TAG, "✅ FaceLandmarker (IMAGE) created successfully")
                FaceLandmarkerService(faceLandmarker)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to create FaceLandmarker", e)
                null
            }
        }
        
        /**
         * Create Face Landmarker instance for VIDEO (uses VIDEO mode with lower thresholds)
         */
        fun createVideoModeService(
            context: Context,
            numFaces: Int = 1,
            minFaceDetectionConfidence: Float = 0.3f,
            minFacePresenceConfidence: Float = 0.3f,
            minTrackingConfidence: Float = 0.3f
        ): FaceLandmarkerService? {
            // Same construction as createStillImageService except for VIDEO running mode and
            // default thresholds of 0.3 rather than 0.5, so weaker faces in frames still pass.
            return try {
                val baseOptions = BaseOptions.builder()
                    .setModelAssetPath(MODEL_PATH)
                    .build()

                val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.VIDEO)
                    .setNumFaces(numFaces)
                    .setMinFaceDetectionConfidence(minFaceDetectionConfidence)  // ✅ Lower threshold
                    .setMinFacePresenceConfidence(minFacePresenceConfidence)
                    .setMinTrackingConfidence(minTrackingConfidence)
                    .build()

                val faceLandmarker = FaceLandmarker.createFromOptions(context, options)
                Log.d(TAG, "✅ FaceLandmarker (VIDEO) created successfully")
                FaceLandmarkerService(faceLandmarker)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to create FaceLandmarker (VIDEO)", e)
                null
            }
        }
    }

    /**
     * Detect face landmarks in an image (for still images)
     */
    fun detect(bitmap: Bitmap): DetectionResult? {
        return try {
            // Elapsed time is wall-clock milliseconds and includes wrapping the bitmap, not only
            // model inference.
            val startTime = System.currentTimeMillis()
            
            val mpImage = BitmapImageBuilder(bitmap).build()
            // Only valid on an IMAGE-mode landmarker; MediaPipe throws on a VIDEO-mode one, which
            // lands in the catch and yields null.
            val result = faceLandmarker.detect(mpImage)
            
            val inferenceTime = System.currentTimeMillis() - startTime
            
            // When no face is found the list is empty, so the count is 0.
            val faceCount = result?.faceLandmarks()?.size ?: 0
            Log.d(TAG, "✅ Detection complete in ${inferenceTime}ms. Found $faceCount faces")
            
            // The raw result passes through even with zero faces, so a null return from this
            // method means an exception, not an empty image.
            DetectionResult(
                faceLandmarkerResult = result,
                inferenceTime = inferenceTime
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Detection failed", e)
            null
        }
    }
    
    /**
     * Detect face landmarks from VIDEO frames
     * 
     * @param bitmap The video frame
     * @param timestampMs Frame timestamp in milliseconds
     */
    fun detectForVideo(bitmap: Bitmap, timestampMs: Long): DetectionResult? {
        return try {
            val startTime = System.currentTimeMillis()
            
            val mpImage = BitmapImageBuilder(bitmap).build()
            // Needs a VIDEO-mode landmarker, and MediaPipe expects timestampMs to increase from
            // call to call; a repeated or older timestamp throws, and this method then returns
            // null.
            val result = faceLandmarker.detectForVideo(mpImage, timestampMs)
            
            val inferenceTime = System.currentTimeMillis() - startTime
            
            val faceCount = result?.faceLandmarks()?.size ?: 0
            Log.d(TAG, "✅ VIDEO detection in ${inferenceTime}ms. Found $faceCount faces")
            
            DetectionResult(
                faceLandmarkerResult = result,
                inferenceTime = inferenceTime
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ VIDEO detection failed", e)
            null
        }
    }

    /**
     * Release resources
     */
    fun close() {
        // Frees the landmarker's native resources; the service should not be used for detection
        // afterwards.
        faceLandmarker.close()
        Log.d(TAG, "✅ FaceLandmarker closed")
    }
}
