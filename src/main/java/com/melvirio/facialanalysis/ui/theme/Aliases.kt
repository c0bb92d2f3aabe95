package com.melvirio.facialanalysis.ui.theme

// Second spellings used by some screens. They live in their own file because a name that differs
// only in its first letter gets the same JVM getter as its original.
val ascensionYellow = AscensionYellow
val ascensionOrange = AscensionOrange
val ascensionBackground = AscensionBackground
val ascensionSurface = AscensionSurface
val ascensionSurfaceElevated = AscensionSurfaceElevated
val ascensionTextPrimary = AscensionTextPrimary
val ascensionTextSecondary = AscensionTextSecondary
val ascensionTextTertiary = AscensionTextTertiary
val ascensionTextMuted = AscensionTextMuted
val GoldMid = goldMid
val InstrumentSerif = instrumentSerif
