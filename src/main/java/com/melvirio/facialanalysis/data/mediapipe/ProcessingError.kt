/*
 * Defines the errors that face processing can raise, each an Exception whose message is text for
 * the user. The fixed cases are singleton objects, while the data-class cases carry the profile or
 * message they report.
 */
package com.melvirio.facialanalysis.data.mediapipe

/**
 * Sealed class representing different processing errors.
 */
sealed class ProcessingError : Exception() {
    object ServiceCreationFailed : ProcessingError() {
        override val message: String = "Failed to initialize face detection service"
    }
    object InvalidImage : ProcessingError() {
        override val message: String = "Invalid or corrupted image"
    }
    object ModelNotFound : ProcessingError() {
        override val message: String = "Face detection model not found"
    }
    data class NoFaceDetected(val profile: String?) : ProcessingError() {
        /**
         * A null profile means the failing image is unknown, so the message covers both images.
         */
        override val message: String = if (profile != null) {
            "No face detected in $profile profile image. Please ensure your face is clearly visible and well-lit."
        } else {
            "No face detected in one or both images. Please ensure faces are clearly visible."
        }
    }
    data class ProcessingFailed(override val message: String) : ProcessingError()
}
