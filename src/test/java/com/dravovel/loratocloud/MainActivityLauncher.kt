/*
 * Runs MainActivity under Robolectric for a wall-clock span set by the seconds system property,
 * and prints the six watched text views whenever their combined text or visibility changes.
 */
package com.dravovel.loratocloud

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start (README): runs MainActivity for -Dseconds, printing the screen at each change.
@RunWith(RobolectricTestRunner::class)
class MainActivityLauncher {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ids = listOf(R.id.displayText, R.id.TextViewWarning, R.id.TemValueTextView, R.id.HumValueTextView, R.id.ADC1ValueTextView, R.id.ADC2ValueTextView)
        var shown = ""
        // Each pass sleeps 50 ms, so 20 passes make a second; the default of 600 seconds gives
        // 12000 passes.
        repeat(20 * System.getProperty("seconds", "600").toInt()) {
            // Runs the queued main-looper tasks, such as posted broker callbacks, before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle()
            val screen = ids.map { activity.findViewById<TextView>(it) }.joinToString("") {
                "\n  ${activity.resources.getResourceEntryName(it.id)}: ${it.text}" + if (it.visibility == View.VISIBLE) "" else " (hidden)"
            }
            if (screen != shown) println("screen:$screen")
            shown = screen
            Thread.sleep(50)
        }
    }
}
