package com.melvirio.facialanalysis.data.mediapipe

/**
 * Enum representing the type of profile being analyzed.
 */
enum class ProfileType {
    /**
     * Switching over this with an exhaustive when must handle both.
     */
    FRONT,
    SIDE
}
