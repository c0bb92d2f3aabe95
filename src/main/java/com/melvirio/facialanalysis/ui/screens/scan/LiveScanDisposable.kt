/*
 * Restores the window when a Compose DisposableEffect leaves composition, so the system bars
 * hidden for the live scan come back.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class LiveScanDisposable(
    private val controller: WindowInsetsControllerCompat,
    private val window: Window
) : DisposableEffectResult {
    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
        // The decor is set to fit system windows again, so content is laid out inside the bars
        // rather than behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }
}
