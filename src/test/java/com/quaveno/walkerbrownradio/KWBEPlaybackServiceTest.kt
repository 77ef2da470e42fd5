/*
 * Runs the playback service under Robolectric, with and without the local stub radio server. The
 * tests check its foreground notification, its uiState, how metadata polling behaves when the
 * stub's playlist changes or disappears, the playback error when nothing is listening, and control
 * through a media3 MediaController. Each test gets its service from withService and waits with
 * waitUntil, which advances Robolectric's clock while the test thread sleeps.
 */
package com.quaveno.walkerbrownradio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.quaveno.walkerbrownradio.StubRadio.Companion.waitUntil
import com.quaveno.walkerbrownradio.StubRadio.Companion.withService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KWBEPlaybackServiceTest {
    /**
     * Checks the notification posted at creation, before anything has played.
     */
    @Test
    fun startsInForegroundWithItsNotification() = withService { controller ->
        val shadow = shadowOf(controller.get())
        val notification = shadow.lastForegroundNotification
        assertEquals(AppConfig.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals("KHLS FM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Live Stream Ready", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Paused", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals(R.drawable.kwbe_logo, notification.smallIcon.resId)
    }

    @Test
    fun pollShowsTheTrackAndKeepsItWhenTheApiFails() = StubRadio("Marla Quinn|Tidewater Lights|https://a.example/t.png|600").use { stub ->
        withService { controller ->
            val service = controller.get()
            val state = service.uiState
            // Returns the posted notification's text, its subtext and its ongoing bit, which is
            // either FLAG_ONGOING_EVENT or 0.
            fun notification() = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(AppConfig.NOTIFICATION_ID).run {
                listOf(extras.getString(Notification.EXTRA_TEXT), extras.getString(Notification.EXTRA_SUB_TEXT), flags and Notification.FLAG_ONGOING_EVENT)
            }
            service.togglePlayback()
            waitUntil { state.value.title == "Tidewater Lights" }
            // nowPlaying joins the artist and the title with " - ".
            val track = RadioUiState(true, "Now streaming live", "Marla Quinn - Tidewater Lights", "Marla Quinn", "Tidewater Lights", "https://a.example/t.png")
            assertEquals(track, state.value)
            assertEquals(listOf(track.nowPlaying, "Live", Notification.FLAG_ONGOING_EVENT), notification())

            // With an empty artist field, nowPlaying is the title alone, without a dash.
            stub.playlist.writeText("|Lone Song|https://a.example/l.png|600")
            waitUntil { state.value.nowPlaying == "Lone Song" }
            // Deleting the playlist makes the stub's answers fail from this point on.
            stub.playlist.delete()
            val lastGood = state.value
            // Waits 16 s of wall time, which fits inside waitUntil's limit of about 25 s, so that
            // polls run against the failing server. The state must still equal the last good
            // state.
            val nextPoll = System.nanoTime() + 16_000_000_000
            waitUntil { System.nanoTime() > nextPoll }
            assertEquals(lastGood.copy(isPlaying = true), state.value)

            service.togglePlayback()
            waitUntil { !state.value.isPlaying }
            // Pausing keeps the track text, shows "Paused" and clears the ongoing flag.
            assertEquals(listOf("Lone Song", "Paused", 0), notification())
        }
    }

    @Test
    fun nowPlayingJoinsThePlayersArtistAndTitle() = StubRadio().use {
        withService { controller ->
            waitUntil { controller.get().uiState.value.nowPlaying == "${AppConfig.TAGLINE} - ${AppConfig.STATION_NAME}" }
        }
    }

    @Test
    fun playWithoutServerEndsInAnError() = withService { controller ->
        val service = controller.get()
        service.togglePlayback()
        waitUntil { service.uiState.value.status == "Playback error: Source error" }
        assertFalse(service.uiState.value.isPlaying)
    }

    @Test
    fun mediaControllerPlaysAndPausesUntilTheServiceStops() = StubRadio().use {
        withService { controller ->
            val service = controller.get()
            // The session token names the service component, and withService registered a binder
            // for that component.
            val future = MediaController.Builder(service, SessionToken(service, ComponentName(service, service.javaClass))).buildAsync()
            waitUntil { future.isDone }
            val media = future.get()
            media.play()
            waitUntil { service.uiState.value.status == "Now streaming live" }
            media.pause()
            waitUntil { service.uiState.value.status == "Stream paused" }

            // Destroying the service must also disconnect the external controller.
            controller.destroy()
            waitUntil { !media.isConnected }
        }
    }
}
