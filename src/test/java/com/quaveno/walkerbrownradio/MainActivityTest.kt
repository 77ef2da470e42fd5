/*
 * Drives MainActivity against a service created by withService and the stub radio. The test checks
 * the static station labels, play and pause through the button with its changing label, and that
 * moving the SeekBar sets the service volume.
 */
package com.quaveno.walkerbrownradio

import android.view.ViewGroup
import android.widget.TextView
import com.quaveno.walkerbrownradio.StubRadio.Companion.waitUntil
import com.quaveno.walkerbrownradio.StubRadio.Companion.withService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun playsPausesAndSetsVolumeFromTheScreen() = StubRadio("Marla Quinn|Tidewater Lights|https://example.com/t.png|600").use {
        withService { controller ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The content frame's first child is the LinearLayout that onCreate built. Children
            // that are not TextViews map to the string "null".
            val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            val texts = (0 until screen.childCount).map { (screen.getChildAt(it) as? TextView)?.text.toString() }
            assertTrue(texts.containsAll(listOf(AppConfig.STATION_NAME, AppConfig.TAGLINE)))

            activity.playButton.performClick()
            waitUntil { activity.nowPlaying.text.endsWith("Marla Quinn - Tidewater Lights") }
            assertEquals("Now streaming live", activity.status.text)
            assertEquals("Pause", activity.playButton.text)

            // The listener runs synchronously, so the volume is 40 / 100 = 0.4f at once, with no
            // wait.
            activity.volume.progress = 40
            assertEquals(0.4f, controller.get().uiState.value.volume)

            activity.playButton.performClick()
            waitUntil { activity.status.text == "Stream paused" }
            assertEquals("Play", activity.playButton.text)
        }
    }
}
