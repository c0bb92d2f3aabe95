package com.melvirio.facialanalysis

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Not a test (surefire leaves it out of `mvn test`): the README's start command (run-app.sh) runs it
 * to launch MainActivity from the app's launcher intent under Robolectric and save the screen it
 * shows, once the launch screen has typed its title and shown the terms, to target/app-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            // The launch screen's delays run on real time, its frames on Robolectric's clock.
            repeat(120) {
                Thread.sleep(100)
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
