/*
 * Wraps the instrument_serif font resource in a one-font FontFamily, also exported as
 * InstrumentSerif.
 */
package com.melvirio.facialanalysis.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.melvirio.facialanalysis.R

val instrumentSerif = FontFamily(Font(R.font.instrument_serif))
