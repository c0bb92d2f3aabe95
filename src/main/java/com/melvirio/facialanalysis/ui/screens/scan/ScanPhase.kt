/*
 * Names the two scan steps: a front view and a side view.
 */
package com.melvirio.facialanalysis.ui.screens.scan

enum class ScanPhase { FRONT, SIDE }
