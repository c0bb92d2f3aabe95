/*
 * Top-level Compose colours shared by the screens, grouped as brand accents, dark surfaces, text
 * and gold; Aliases.kt re-exports several under second spellings. Each value's alpha byte is FF,
 * so all are opaque, and tints come from copy(alpha) where they are used.
 */
package com.melvirio.facialanalysis.ui.theme

import androidx.compose.ui.graphics.Color

// Brand accents
val AscensionYellow = Color(0xFFFDD835)
val AscensionOrange = Color(0xFFFF9800)
val AscensionRed = Color(0xFFE53935)

// Dark surfaces
val AscensionBackground = Color(0xFF0A0A0A)
val AscensionSurface = Color(0xFF1C1C1E)
val AscensionSurfaceElevated = Color(0xFF2C2C2E)
val AscensionButtonBorder = Color(0xFF3A3A3C)
val ascensionButtonUnselected = Color(0xFF2A2A2A)

// Text on the dark surfaces
val AscensionTextPrimary = Color(0xFFFFFFFF)
val AscensionTextSecondary = Color(0xFFC7C7CC)
val AscensionTextTertiary = Color(0xFFA1A1A6)
val AscensionTextMuted = Color(0xFF8E8E93)

// Gold accents
val goldMid = Color(0xFFD4AF37)
val goldDark = Color(0xFFB88A44)
val goldLight = Color(0xFFEDC967)
val goldBright = Color(0xFFFFD700)
val goldBorder = Color(0xFF9C7A2E)
