package com.melvirio.facialanalysis.data.mediapipe

/**
 * Enum representing the current processing stage.
 */
enum class ProcessingStage {
    /**
     * IDLE is the stage before any detection starts.
     */
    IDLE,
    DETECTING_FRONT_FACE,
    DETECTING_SIDE_FACE,
    DRAWING_LANDMARKS,
    CALCULATING_METRICS,
    COMPLETE
}
