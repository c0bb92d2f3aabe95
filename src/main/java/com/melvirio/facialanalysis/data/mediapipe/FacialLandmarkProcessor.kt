/*
 * Runs MediaPipe face landmark detection on a front photo and a side photo, and returns each photo
 * with a few chosen landmarks drawn as colored dots. One still-image FaceLandmarkerService is
 * built when the processor is constructed. processImages calls processImage once per photo, front
 * first, and processImage passes the first detected face to drawLandmarksOnImage. currentStage and
 * progress are Compose state, updated along the way so a UI can observe them. After close the
 * service is null, so any later processing throws ServiceCreationFailed.
 */
package com.melvirio.facialanalysis.data.mediapipe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator.LandmarkIndices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Facial landmark processor.
 * Handles MediaPipe initialization and both frontal and side profile image processing
 */
class FacialLandmarkProcessor(private val context: Context) {

    /**
     * Null when creation failed or after close; processImage checks it on every call.
     */
    private var faceLandmarkerService: FaceLandmarkerService? = null

    /**
     * Current processing stage
     */
    var currentStage: ProcessingStage by mutableStateOf(ProcessingStage.IDLE)
        private set

    /**
     * Processing progress (0.0 to 1.0)
     */
    var progress: Double by mutableStateOf(0.0)
        private set

    /**
     * MediaPipe initialization
     */
    init {
        // Creation is attempted only here. A failure is logged rather than thrown, so it only
        // surfaces on the first processImages call.
        initializeService()
    }

    private fun initializeService() {
        // Only one face is requested, and processImage only reads the first face list anyway.
        faceLandmarkerService = FaceLandmarkerService.createStillImageService(
            context = context,
            numFaces = 1,
            minFaceDetectionConfidence = 0.5f,
            minTrackingConfidence = 0.5f,
            minFacePresenceConfidence = 0.5f
        )

        if (faceLandmarkerService == null) {
            Log.e(TAG, "❌ Failed to initialize FaceLandmarkerService")
        } else {
            Log.d(TAG, "✅ FaceLandmarkerService initialized")
        }
    }

    /**
     * Main image processing function
     */
    suspend fun processImages(
        frontImage: Bitmap,
        sideImage: Bitmap
    ): ProcessingResults = withContext(Dispatchers.Default) {
        Log.d(TAG, "🔄 Starting image processing...")

        // Process front image
        currentStage = ProcessingStage.DETECTING_FRONT_FACE
        progress = 0.1

        // processImage throws NoFaceDetected with a null label, and this catch rethrows it
        // labelled "front" so the caller knows which photo lacked a face. Other ProcessingErrors
        // pass through unchanged. On any failure the side photo is never processed, and stage and
        // progress stay at DETECTING_FRONT_FACE and 0.1.
        val frontResult = try {
            processImage(frontImage, ProfileType.FRONT)
        } catch (e: ProcessingError.NoFaceDetected) {
            throw ProcessingError.NoFaceDetected("front")
        }

        progress = 0.5

        // Process side image
        currentStage = ProcessingStage.DETECTING_SIDE_FACE

        // Same relabelling as above, with "side" as the label.
        val sideResult = try {
            processImage(sideImage, ProfileType.SIDE)
        } catch (e: ProcessingError.NoFaceDetected) {
            throw ProcessingError.NoFaceDetected("side")
        }

        progress = 0.8

        // Drawing landmarks already done in processImage
        currentStage = ProcessingStage.DRAWING_LANDMARKS
        // No work happens between this step and COMPLETE, so DRAWING_LANDMARKS is only a brief
        // state that observers may never see.
        progress = 0.9

        // Complete
        currentStage = ProcessingStage.COMPLETE
        progress = 1.0

        Log.d(TAG, "✅ Image processing complete")

        ProcessingResults(
            front = frontResult,
            side = sideResult
        )
    }

    /**
     * Internal processing function for a single image
     */
    private fun processImage(
        image: Bitmap,
        profileType: ProfileType
    ): ProcessingResult {
        // Reading the field into a local gives a non-null reference for the rest of the call, or
        // throws ServiceCreationFailed if the service is null.
        val service = faceLandmarkerService
            ?: throw ProcessingError.ServiceCreationFailed

        val profileName = if (profileType == ProfileType.FRONT) "front" else "side"
        Log.d(TAG, "🔍 Processing $profileName image...")

        // Perform detection
        val detectionResult = service.detect(image)
            ?: throw ProcessingError.ProcessingFailed("Failed to process $profileName image")

        // Get landmarks
        val landmarks = detectionResult.faceLandmarkerResult?.faceLandmarks()
        // Treats three cases as no face: no result, an empty face list, or a first face with no
        // points.
        if (landmarks == null || landmarks.isEmpty() || landmarks[0].isEmpty()) {
            Log.e(TAG, "❌ No face detected in $profileName image")
            throw ProcessingError.NoFaceDetected(null)
        }

        // Any further faces in the result are ignored.
        val firstFaceLandmarks = landmarks[0]
        Log.d(TAG, "✅ Detected ${firstFaceLandmarks.size} landmarks in $profileName image")

        // Draw landmarks on image
        val landmarkedImage = drawLandmarksOnImage(image, firstFaceLandmarks, profileType)

        return ProcessingResult(
            originalImage = image,
            processedImage = landmarkedImage,
            landmarks = firstFaceLandmarks,
            inferenceTime = detectionResult.inferenceTime
        )
    }

    /**
     * Draw landmarks on image
     */
    private fun drawLandmarksOnImage(
        image: Bitmap,
        landmarks: List<NormalizedLandmark>,
        profileType: ProfileType
    ): Bitmap {
        // Draws on a mutable ARGB_8888 copy, so the caller's bitmap stays unmarked and is returned
        // separately as originalImage.
        val workingBitmap = image.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(workingBitmap)

        // Set color based on profile type
        val contactColor = when (profileType) {
            ProfileType.FRONT -> Color.rgb(255, 200, 0) // yellow/orange
            ProfileType.SIDE -> Color.rgb(0, 255, 200)  // cyan/teal
        }

        // Create paint for drawing dots
        val paint = Paint().apply {
            color = contactColor
            strokeWidth = 4f
            style = Paint.Style.FILL
        }

        // Get indices to draw based on profile
        val indicesToDraw = when (profileType) {
            ProfileType.FRONT -> FRONT_LANDMARK_INDICES
            ProfileType.SIDE -> SIDE_LANDMARK_INDICES
        }

        // Draw circles at each landmark
        val dotSize = 8f
        for (index in indicesToDraw) {
            // An index past the end of the landmark list is skipped silently, yet the log below
            // still counts every index in the list.
            if (index < landmarks.size) {
                val landmark = landmarks[index]

                // Convert normalized coordinates (0,0 to 1,1) to pixel coordinates
                val x = landmark.x() * image.width
                val y = landmark.y() * image.height

                canvas.drawCircle(x, y, dotSize, paint)
            }
        }

        Log.d(TAG, "✅ Drew ${indicesToDraw.size} landmarks on $profileType profile")
        return workingBitmap
    }

    /**
     * Cleanup resources
     */
    fun close() {
        // The service is closed and then cleared, so a second close does nothing and later
        // processing fails fast.
        faceLandmarkerService?.close()
        faceLandmarkerService = null
    }

    companion object {
        private const val TAG = "FacialLandmarkProcessor"

        // Front landmark indices
        private val FRONT_LANDMARK_INDICES = listOf(LandmarkIndices.LEFT_EYE_OUTER_CORNER, LandmarkIndices.LEFT_EYE_INNER_CORNER, LandmarkIndices.RIGHT_EYE_OUTER_CORNER, LandmarkIndices.RIGHT_EYE_INNER_CORNER)

        // Side landmark indices
        private val SIDE_LANDMARK_INDICES = listOf(LandmarkIndices.LEFT_CHEEKBONE, LandmarkIndices.RIGHT_CHEEKBONE, LandmarkIndices.FOREHEAD_TOP, LandmarkIndices.CHIN)
    }
}
