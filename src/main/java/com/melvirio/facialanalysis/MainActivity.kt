/*
 * Sets the activity's Compose content on creation: AppNavigation drawn inside MaterialTheme, so
 * whatever it shows inherits that theme's colours and typography.
 */
package com.melvirio.facialanalysis

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.melvirio.facialanalysis.navigation.AppNavigation

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AppNavigation()
            }
        }
    }
}
