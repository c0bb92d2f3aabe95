package com.melvirio.facialanalysis.data.models

import com.melvirio.facialanalysis.data.gcp.Guide

/**
 * Singleton holder for the current guide configuration.
 */
object GuideHolder {
    /**
     * Null until something assigns it. One value is shared across the whole process.
     */
    var currentGuide: Guide? = null
}
