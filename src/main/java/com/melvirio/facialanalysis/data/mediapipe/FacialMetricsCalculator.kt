/*
 * Turns one face's MediaPipe landmark list into a map of named measurements, either a front-view
 * set or a side-view set. calculateMetrics picks the set and calls one private function per
 * metric. Each function looks up fixed mesh indices through getPoint, which scales normalized
 * coordinates to pixels, and combines distances and atan2 angles into ratios, scores or degrees.
 * The object holds no mutable state, so calls are independent. A landmark index past the list's
 * end reads as (0,0) instead of failing, and an exception stops later metrics but still returns
 * those already computed.
 */
package com.melvirio.facialanalysis.data.mediapipe

import android.graphics.PointF
import android.util.Log
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Facial Metrics Calculator
 *
 * Calculates geometric metrics from MediaPipe facial landmarks
 */
object FacialMetricsCalculator {
    private const val TAG = "FacialMetricsCalculator"

    /**
     * MediaPipe Face Mesh landmark indices
     * These are the specific indices we need for each measurement
     */
    object LandmarkIndices {
        // Eyes
        const val LEFT_EYE_INNER_CORNER = 133
        /**
         * Several names share one index value (159 for eye top and eye centre, 2 for three names,
         * 9, 4, 152 and 172 for two each), so changing a constant moves only the metrics that use
         * that name.
         */
        const val LEFT_EYE_OUTER_CORNER = 33
        const val LEFT_EYE_TOP = 159
        const val LEFT_EYE_BOTTOM = 145
        const val RIGHT_EYE_INNER_CORNER = 362
        const val RIGHT_EYE_OUTER_CORNER = 263
        const val RIGHT_EYE_TOP = 386
        const val RIGHT_EYE_BOTTOM = 374
        const val LEFT_EYE_CENTER = 159  // Approx eye center for IPD
        const val RIGHT_EYE_CENTER = 386  // Approx eye center for IPD
        // Iris ring points on either side of each iris centre (468 and 473), across the iris width
        const val LEFT_IRIS_SIDE_A = 469
        const val LEFT_IRIS_SIDE_B = 471
        const val RIGHT_IRIS_SIDE_A = 474
        const val RIGHT_IRIS_SIDE_B = 476

        // Face boundaries
        const val FOREHEAD_TOP = 10
        const val CHIN = 152
        const val LEFT_CHEEKBONE = 234
        const val RIGHT_CHEEKBONE = 454
        const val LEFT_JAW = 172
        const val RIGHT_JAW = 397

        // Nose
        const val NOSE_TIP = 4
        const val NOSE_BASE = 2
        const val NOSE_BRIDGE = 9

        // Mouth
        const val UPPER_LIP = 0
        const val LOWER_LIP_BOTTOM = 17
        const val UPPER_LIP_TOP = 13
        const val PHILTRUM_TOP = 2

        // Side-view specific
        const val SIDE_GLABELLA = 9
        const val SIDE_SUBNASALE = 2
        const val SIDE_COLUMELLA_TOP = 4
        const val SIDE_NASION = 168
        const val SIDE_MENTON = 152
        const val SIDE_GONION = 172
        const val SIDE_NECK_POINT = 199
    }

    /**
     * Calculate all metrics from MediaPipe landmarks
     *
     * @param landmarks List of normalized landmarks from MediaPipe
     * @param imageWidth Width of the original image in pixels
     * @param imageHeight Height of the original image in pixels
     * @param profileType FRONT or SIDE (determines which metrics to calculate)
     * @return Map of metric names to calculated values
     */
    fun calculateMetrics(
        landmarks: List<NormalizedLandmark>,
        imageWidth: Int,
        imageHeight: Int,
        profileType: ProfileType = ProfileType.FRONT
    ): Map<String, Double> {
        Log.d(TAG, "🧮 Calculating facial metrics from ${landmarks.size} landmarks ($profileType)...")

        // mutableMapOf keeps insertion order, so the logged and returned keys follow the order of
        // the assignments below.
        val metrics = mutableMapOf<String, Double>()

        try {
            // Any profileType other than FRONT takes the side-view branch, and the two branches
            // fill disjoint key sets.
            if (profileType == ProfileType.FRONT) {
                // Front view metrics
                metrics["CanthalTilt_deg"] = calculateCanthalTilt(landmarks, imageWidth, imageHeight)
                metrics["IPD_mm"] = calculateIPD(landmarks, imageWidth, imageHeight)
                metrics["FacialThirds_ScorePct"] = calculateFacialThirds(landmarks, imageWidth, imageHeight)
                metrics["fWHR"] = calculateFWHR(landmarks, imageWidth, imageHeight)
                metrics["CheekboneToJaw_Ratio"] = calculateCheekboneToJawRatio(landmarks, imageWidth, imageHeight)
                metrics["Midface_Ratio"] = calculateMidfaceRatio(landmarks, imageWidth, imageHeight)
                metrics["SymmetryScore_0to1"] = calculateSymmetryScore(landmarks, imageWidth, imageHeight)
                metrics["PhiltrumLowerChin_Ratio"] = calculatePhiltrumLowerChinRatio(landmarks, imageWidth, imageHeight)
                metrics["EyeFissureWidth_Ratio"] = calculateEyeFissureWidthRatio(landmarks, imageWidth, imageHeight)
            } else {
                // Side view metrics
                metrics["MaxillaProjection_pctFH"] = calculateMaxillaProjection(landmarks, imageWidth, imageHeight)
                metrics["GonialAngle_deg"] = calculateGonialAngle(landmarks, imageWidth, imageHeight)
                metrics["CervicomentalAngle_deg"] = calculateCervicomentalAngle(landmarks, imageWidth, imageHeight)
                metrics["NasolabialAngle_deg"] = calculateNasolabialAngle(landmarks, imageWidth, imageHeight)
                metrics["MandibularPlaneTilt_deg"] = calculateMandibularPlaneTilt(landmarks, imageWidth, imageHeight)
            }

            Log.d(TAG, "✅ Calculated ${metrics.size} metrics:")
            metrics.forEach { (key, value) ->
                Log.d(TAG, "   $key: $value")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error calculating metrics", e)
        }

        return metrics
    }

    // ========== FRONT VIEW METRICS ==========

    private fun calculateCanthalTilt(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftInner = getPoint(landmarks, LandmarkIndices.LEFT_EYE_INNER_CORNER, w, h)
        val leftOuter = getPoint(landmarks, LandmarkIndices.LEFT_EYE_OUTER_CORNER, w, h)
        val rightInner = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_INNER_CORNER, w, h)
        val rightOuter = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_OUTER_CORNER, w, h)

        // Image y grows downward. The x difference is inner minus outer here but outer minus inner
        // for the right eye, so both angles share a sign convention: an outer corner higher in the
        // image than its inner corner gives a positive tilt when those x differences are positive.
        // For example, inner y=100, outer y=95 and dx=30 gives atan2(5,30) ≈ 9.46°.
        val leftTilt = Math.toDegrees(atan2((leftInner.y - leftOuter.y).toDouble(), (leftInner.x - leftOuter.x).toDouble()))
        val rightTilt = Math.toDegrees(atan2((rightInner.y - rightOuter.y).toDouble(), (rightOuter.x - rightInner.x).toDouble()))
        val avgTilt = (leftTilt + rightTilt) / 2.0

        Log.d("TheMonkey", "CanthalTilt: left=$leftTilt°, right=$rightTilt°, avg=$avgTilt°")

        return avgTilt
    }

    private fun calculateIPD(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftEye = getPoint(landmarks, LandmarkIndices.LEFT_EYE_CENTER, w, h)
        val rightEye = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_CENTER, w, h)

        // The eye points are the same indices as LEFT_EYE_TOP and RIGHT_EYE_TOP, so this distance
        // runs between the two upper-lid points.
        val distancePx = distance(leftEye, rightEye)
        // An adult iris is about 11.7 mm wide, so the iris width in the same image sets the scale
        // and the result does not depend on image resolution. For example, 180 px between the eyes
        // with a 33 px iris gives 63.8 mm.
        val irisPx = (distance(getPoint(landmarks, LandmarkIndices.LEFT_IRIS_SIDE_A, w, h), getPoint(landmarks, LandmarkIndices.LEFT_IRIS_SIDE_B, w, h)) +
                      distance(getPoint(landmarks, LandmarkIndices.RIGHT_IRIS_SIDE_A, w, h), getPoint(landmarks, LandmarkIndices.RIGHT_IRIS_SIDE_B, w, h))) / 2.0
        // If both iris widths are zero, for example because the iris points read as (0,0), this
        // division gives Infinity or NaN rather than throwing.
        val ipdMm = 11.7 * distancePx / irisPx

        Log.d(TAG, "IPD: ${distancePx}px ≈ ${ipdMm} mm")

        return ipdMm
    }

    private fun calculateFacialThirds(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val forehead = getPoint(landmarks, LandmarkIndices.FOREHEAD_TOP, w, h)
        val noseBridge = getPoint(landmarks, LandmarkIndices.NOSE_BRIDGE, w, h)
        val noseBase = getPoint(landmarks, LandmarkIndices.NOSE_BASE, w, h)
        val chin = getPoint(landmarks, LandmarkIndices.CHIN, w, h)

        val upperThird = distance(forehead, noseBridge)
        val middleThird = distance(noseBridge, noseBase)
        val lowerThird = distance(noseBase, chin)

        val avgThird = (upperThird + middleThird + lowerThird) / 3.0
        // This is the mean relative deviation of the three heights from their average. For 50, 60
        // and 70 the average is 60, the deviation is (10/60 + 0 + 10/60)/3 ≈ 0.111, and the score
        // is about 88.9. Equal thirds score 100.
        val deviation = (abs(upperThird - avgThird) / avgThird +
                         abs(middleThird - avgThird) / avgThird +
                         abs(lowerThird - avgThird) / avgThird) / 3.0

        // The clamp matters because the deviation can exceed 1. For heights (x, 0, 0) it is
        // (2+1+1)/3 ≈ 1.33, which would otherwise give a negative score.
        val score = max(0.0, 100.0 - (deviation * 100.0))

        Log.d(TAG, "Facial Thirds: Upper=$upperThird, Mid=$middleThird, Lower=$lowerThird, Score=$score")

        return score
    }

    private fun calculateFWHR(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftCheekbone = getPoint(landmarks, LandmarkIndices.LEFT_CHEEKBONE, w, h)
        val rightCheekbone = getPoint(landmarks, LandmarkIndices.RIGHT_CHEEKBONE, w, h)
        val noseBridge = getPoint(landmarks, LandmarkIndices.NOSE_BRIDGE, w, h)
        val upperLip = getPoint(landmarks, LandmarkIndices.UPPER_LIP, w, h)

        val bizygomaticWidth = distance(leftCheekbone, rightCheekbone)
        // Width runs from point 234 to 454 and height from point 9 to point 0. For example, 140 px
        // over 50 px gives 2.8. A zero height gives Infinity or NaN.
        val facialHeight = distance(noseBridge, upperLip)

        val fWHR = bizygomaticWidth / facialHeight

        Log.d(TAG, "fWHR: Width=$bizygomaticWidth, Height=$facialHeight, Ratio=$fWHR")

        return fWHR
    }

    private fun calculateCheekboneToJawRatio(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftCheekbone = getPoint(landmarks, LandmarkIndices.LEFT_CHEEKBONE, w, h)
        val rightCheekbone = getPoint(landmarks, LandmarkIndices.RIGHT_CHEEKBONE, w, h)
        val leftJaw = getPoint(landmarks, LandmarkIndices.LEFT_JAW, w, h)
        val rightJaw = getPoint(landmarks, LandmarkIndices.RIGHT_JAW, w, h)

        val cheekboneWidth = distance(leftCheekbone, rightCheekbone)
        val jawWidth = distance(leftJaw, rightJaw)

        // For example, a cheekbone width of 140 px over a jaw width of 110 px gives about 1.27.
        val ratio = cheekboneWidth / jawWidth

        Log.d(TAG, "Cheekbone/Jaw: Cheek=$cheekboneWidth, Jaw=$jawWidth, Ratio=$ratio")

        return ratio
    }

    private fun calculateMidfaceRatio(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val noseBridge = getPoint(landmarks, LandmarkIndices.NOSE_BRIDGE, w, h)
        val noseBase = getPoint(landmarks, LandmarkIndices.NOSE_BASE, w, h)
        val chin = getPoint(landmarks, LandmarkIndices.CHIN, w, h)

        val midfaceHeight = distance(noseBridge, noseBase)
        val lowerfaceHeight = distance(noseBase, chin)

        // This is the height from point 9 to 2 divided by the height from 2 to the chin. Equal
        // heights give 1.0.
        val ratio = midfaceHeight / lowerfaceHeight

        Log.d(TAG, "Midface Ratio: Mid=$midfaceHeight, Lower=$lowerfaceHeight, Ratio=$ratio")

        return ratio
    }

    private fun calculateSymmetryScore(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftEyeInner = getPoint(landmarks, LandmarkIndices.LEFT_EYE_INNER_CORNER, w, h)
        val leftEyeOuter = getPoint(landmarks, LandmarkIndices.LEFT_EYE_OUTER_CORNER, w, h)
        val rightEyeInner = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_INNER_CORNER, w, h)
        val rightEyeOuter = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_OUTER_CORNER, w, h)

        val leftEyeWidth = distance(leftEyeInner, leftEyeOuter)
        val rightEyeWidth = distance(rightEyeInner, rightEyeOuter)
        // Each side term is 1 minus the relative difference of a left and right length, so it
        // stays in 0..1. Eye widths of 30 and 27 give 1 − 3/30 = 0.9. If both lengths are 0, the
        // result is NaN.
        val eyeSymmetry = 1.0 - abs(leftEyeWidth - rightEyeWidth) / max(leftEyeWidth, rightEyeWidth)

        val leftCheekbone = getPoint(landmarks, LandmarkIndices.LEFT_CHEEKBONE, w, h)
        val rightCheekbone = getPoint(landmarks, LandmarkIndices.RIGHT_CHEEKBONE, w, h)
        val noseBase = getPoint(landmarks, LandmarkIndices.NOSE_BASE, w, h)

        val leftCheekDist = distance(leftCheekbone, noseBase)
        val rightCheekDist = distance(rightCheekbone, noseBase)
        val cheekSymmetry = 1.0 - abs(leftCheekDist - rightCheekDist) / max(leftCheekDist, rightCheekDist)

        // Averaging the two terms gives equal weight to eyes and cheeks. An eye term of 0.9 with a
        // cheek term of 1.0 gives 0.95.
        val symmetryScore = (eyeSymmetry + cheekSymmetry) / 2.0

        Log.d(TAG, "Symmetry: Eye=$eyeSymmetry, Cheek=$cheekSymmetry, Overall=$symmetryScore")

        return symmetryScore
    }

    private fun calculatePhiltrumLowerChinRatio(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        // PHILTRUM_TOP has the same index as NOSE_BASE, so this point matches the one the thirds
        // and midface metrics use.
        val noseBase = getPoint(landmarks, LandmarkIndices.PHILTRUM_TOP, w, h)
        val upperLip = getPoint(landmarks, LandmarkIndices.UPPER_LIP, w, h)
        val lowerLip = getPoint(landmarks, LandmarkIndices.LOWER_LIP_BOTTOM, w, h)
        val chin = getPoint(landmarks, LandmarkIndices.CHIN, w, h)

        // The philtrum runs from index 2 to the upper lip (0), and the lower chin from the lower
        // lip bottom (17) to the chin (152).
        val philtrumLength = distance(noseBase, upperLip)
        val lowerChinLength = distance(lowerLip, chin)

        val ratio = philtrumLength / lowerChinLength

        Log.d(TAG, "Philtrum/LowerChin: Philtrum=$philtrumLength, LowerChin=$lowerChinLength, Ratio=$ratio")

        return ratio
    }

    private fun calculateEyeFissureWidthRatio(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val leftInner = getPoint(landmarks, LandmarkIndices.LEFT_EYE_INNER_CORNER, w, h)
        val leftOuter = getPoint(landmarks, LandmarkIndices.LEFT_EYE_OUTER_CORNER, w, h)
        val rightInner = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_INNER_CORNER, w, h)
        val rightOuter = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_OUTER_CORNER, w, h)
        val leftTop = getPoint(landmarks, LandmarkIndices.LEFT_EYE_TOP, w, h)
        val leftBottom = getPoint(landmarks, LandmarkIndices.LEFT_EYE_BOTTOM, w, h)
        val rightTop = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_TOP, w, h)
        val rightBottom = getPoint(landmarks, LandmarkIndices.RIGHT_EYE_BOTTOM, w, h)

        val leftFissure = distance(leftInner, leftOuter)
        val leftHeight = distance(leftTop, leftBottom)
        // Opening height is divided by corner-to-corner width. A 10 px height over a 30 px width
        // gives about 0.333.
        val leftRatio = leftHeight / leftFissure

        val rightFissure = distance(rightInner, rightOuter)
        val rightHeight = distance(rightTop, rightBottom)
        val rightRatio = rightHeight / rightFissure

        val avgRatio = (leftRatio + rightRatio) / 2.0

        Log.d(TAG, "EyeFissure/Width: Left=$leftRatio, Right=$rightRatio, Avg=$avgRatio")

        return avgRatio
    }

    // ========== SIDE VIEW METRICS ==========

    private fun calculateMaxillaProjection(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val glabella = getPoint(landmarks, LandmarkIndices.SIDE_GLABELLA, w, h)
        val subnasale = getPoint(landmarks, LandmarkIndices.SIDE_SUBNASALE, w, h)
        val menton = getPoint(landmarks, LandmarkIndices.SIDE_MENTON, w, h)

        val facialHeight = distance(glabella, menton)
        // This is the horizontal offset of the subnasale from the midpoint of glabella x and
        // menton x. abs drops the sign, so facing left or right gives the same value.
        val subnasalaleProjection = abs(subnasale.x - (glabella.x + menton.x) / 2)

        // For example, with glabella x=200 and menton x=220 the midpoint is 210. A subnasale at
        // x=250 is 40 px off, and over a 200 px glabella–menton distance that gives 20%.
        val projectionPct = (subnasalaleProjection / facialHeight) * 100.0

        Log.d(TAG, "MaxillaProjection: Projection=$subnasalaleProjection, FaceHeight=$facialHeight, Pct=$projectionPct")

        return projectionPct
    }

    private fun calculateGonialAngle(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val gonion = getPoint(landmarks, LandmarkIndices.SIDE_GONION, w, h)
        val menton = getPoint(landmarks, LandmarkIndices.SIDE_MENTON, w, h)
        val nasion = getPoint(landmarks, LandmarkIndices.SIDE_NASION, w, h)

        // Both directions start at the gonion, so the result is the angle at the gonion between
        // the rays to the menton and the nasion.
        val angle1 = angleDegrees(gonion, menton)
        val angle2 = angleDegrees(gonion, nasion)

        // The same angle between two atan2 directions serves the other two angle metrics below.
        val gonialAngle = angleBetween(angle1, angle2)

        Log.d(TAG, "GonialAngle: $gonialAngle°")

        return gonialAngle
    }

    private fun calculateCervicomentalAngle(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val menton = getPoint(landmarks, LandmarkIndices.SIDE_MENTON, w, h)
        val gonion = getPoint(landmarks, LandmarkIndices.SIDE_GONION, w, h)
        val neckPoint = getPoint(landmarks, LandmarkIndices.SIDE_NECK_POINT, w, h)

        // The vertex is the menton here, between the ray back to the gonion and the ray to point
        // 199.
        val angle1 = angleDegrees(menton, gonion)
        val angle2 = angleDegrees(menton, neckPoint)

        val cervicomentalAngle = angleBetween(angle1, angle2)

        Log.d(TAG, "CervicomentalAngle: $cervicomentalAngle°")

        return cervicomentalAngle
    }

    private fun calculateNasolabialAngle(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val subnasale = getPoint(landmarks, LandmarkIndices.SIDE_SUBNASALE, w, h)
        val columellaTop = getPoint(landmarks, LandmarkIndices.SIDE_COLUMELLA_TOP, w, h)
        val upperLipTop = getPoint(landmarks, LandmarkIndices.UPPER_LIP_TOP, w, h)

        // The vertex is the subnasale (index 2), between the rays to index 4 and index 13.
        val angleToColumella = angleDegrees(subnasale, columellaTop)
        val angleToLip = angleDegrees(subnasale, upperLipTop)

        val nasolabialAngle = angleBetween(angleToColumella, angleToLip)

        Log.d(TAG, "NasolabialAngle: $nasolabialAngle°")

        return nasolabialAngle
    }

    private fun calculateMandibularPlaneTilt(landmarks: List<NormalizedLandmark>, w: Int, h: Int): Double {
        val gonion = getPoint(landmarks, LandmarkIndices.SIDE_GONION, w, h)
        val menton = getPoint(landmarks, LandmarkIndices.SIDE_MENTON, w, h)

        // This is the signed direction of the gonion-to-menton line, in -180..180.
        val tilt = angleDegrees(gonion, menton)

        Log.d(TAG, "MandibularPlaneTilt: $tilt°")

        // The log shows the signed direction, but the returned value is the line's tilt from the
        // horizontal, in 0..90, the same for either facing direction.
        return abs(tilt).let { if (it > 90) 180 - it else it }
    }

    // ========== UTILITY FUNCTIONS ==========

    /**
     * Get a point from landmarks and scale by image dimensions
     */
    private fun getPoint(landmarks: List<NormalizedLandmark>, index: Int, width: Int, height: Int): PointF {
        // Only the upper bound is checked. The callers pass fixed non-negative constants, so a
        // short list is the only way to reach this fallback.
        if (index >= landmarks.size) {
            Log.w(TAG, "⚠️ Landmark index $index out of bounds (size: ${landmarks.size})")
            return PointF(0f, 0f)
        }

        val lm = landmarks[index]
        // Convert normalized coordinates to absolute pixels
        val x = lm.x() * width
        val y = lm.y() * height

        return PointF(x, y)
    }

    /**
     * Calculate distance between two points
     */
    private fun distance(p1: PointF, p2: PointF): Double {
        // This is the Euclidean distance, computed in Double after taking the Float differences.
        return sqrt((p2.x - p1.x).toDouble().pow(2.0) + (p2.y - p1.y).toDouble().pow(2.0))
    }

    /**
     * Calculate angle in degrees from p1 to p2 (relative to horizontal)
     */
    private fun angleDegrees(p1: PointF, p2: PointF): Double {
        val dx = (p2.x - p1.x).toDouble()
        val dy = (p2.y - p1.y).toDouble()
        // atan2 gives -180..180 after conversion. Because image y points down, positive angles
        // point downward in the image. Identical points give atan2(0,0) = 0.
        return Math.toDegrees(atan2(dy, dx))
    }

    /**
     * Angle between two directions from angleDegrees, in 0..180: directions on either side of ±180
     * give the angle between them, not its 360° complement.
     */
    private fun angleBetween(angle1: Double, angle2: Double): Double {
        val difference = abs(angle1 - angle2)
        // Directions of 170° and −170° differ by 340, which folds to 20, the angle actually
        // between them.
        return if (difference > 180) 360 - difference else difference
    }
}
