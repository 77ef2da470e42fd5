/*
 * Starts a local Python stub server for each test that needs one and stops it on close. The
 * companion gives every test two helpers: a service whose bindService lookups resolve to it, and a
 * polling wait. StubRadio blocks in its constructor until the server port accepts connections, so
 * tests can begin playing at once.
 */
package com.quaveno.walkerbrownradio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.io.File
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs stubs/radio_server.py with [tracks] on the port that the pom's kwbe.* URLs name. */
class StubRadio(vararg tracks: String) : AutoCloseable {
    val playlist: File = File.createTempFile("playlist", ".txt").apply { writeText(tracks.joinToString("\n")) }
    /**
     * The arguments are the port and the path of the playlist file, which tests can rewrite or
     * delete while the server runs.
     */
    private val process = ProcessBuilder("python3", "stubs/radio_server.py", "8765", "$playlist").start()

    init {
        // Each attempt that fails is followed by a clock advance and a 100 ms sleep inside
        // waitUntil.
        waitUntil { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
    }

    override fun close() {
        process.destroy()
        // Waits for the process to exit before the file is deleted and before the next test needs
        // port 8765.
        process.waitFor()
        playlist.delete()
    }

    companion object {
        /** Runs [test] on a created service whose binders bindService hands out, then destroys it. */
        fun withService(test: (ServiceController<KWBEPlaybackService>) -> Unit) {
            val controller = Robolectric.buildService(KWBEPlaybackService::class.java).create()
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName(app, KWBEPlaybackService::class.java)
            // Registers the binder for plain bindService calls by component, which MainActivity
            // uses.
            shadowOf(app).setComponentNameAndServiceForBindService(
                component, controller.get().onBind(Intent().setComponent(component))
            )
            val session = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
            // Registers the binder for the media session interface intent, which a MediaController
            // binds with.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(session, component, controller.get().onBind(session))
            try {
                test(controller)
            } finally {
                // The service is destroyed even when the test throws.
                controller.destroy()
            }
        }

        /** Advances Robolectric's clock, which ExoPlayer waits on, about as fast as real time until [condition] holds. */
        fun waitUntil(condition: () -> Boolean) {
            // Up to 250 rounds, each of 100 ms of clock and 100 ms of sleep, give about 25 s
            // before it fails.
            repeat(250) {
                if (condition()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            throw AssertionError("timed out")
        }
    }
}
