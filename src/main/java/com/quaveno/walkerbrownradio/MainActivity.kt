/*
 * Shows the station screen and drives the playback service from it. onCreate builds the views in
 * code, then starts the service in the foreground and binds to it. When the binder arrives, a
 * coroutine collects the service's uiState and copies it into the views. The play button and the
 * volume bar call the bound service, and they do nothing until the binder has arrived. onDestroy
 * stops the collector before unbinding.
 */
package com.quaveno.walkerbrownradio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every call through
     * it uses ?. and is skipped while it is null.
     */
    private var service: KWBEPlaybackService? = null
    /**
     * The views are created on first use, when the activity already has its context. They are
     * internal so tests can read and click them.
     */
    internal val nowPlaying by lazy { TextView(this) }
    internal val status by lazy { TextView(this) }
    internal val playButton by lazy { label(R.string.play_stream, Button(this)) }
    internal val volume by lazy { SeekBar(this) }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            val playback = (binder as KWBEPlaybackService.PlaybackBinder).getService()
            service = playback
            // Because service is already set, this change reaches onProgressChanged with fromUser
            // false and sends the value back: a volume of 0.4 becomes progress 40, which becomes
            // setVolume(0.4f).
            volume.progress = (playback.uiState.value.volume * 100).toInt()
            // MainScope runs on the main thread, so the collector can touch views directly. It
            // keeps collecting until scope is cancelled.
            scope.launch {
                playback.uiState.collect { state ->
                    nowPlaying.text = "${getString(R.string.now_playing)}: ${state.nowPlaying}"
                    status.text = state.status
                    playButton.setText(if (state.isPlaying) R.string.pause_stream else R.string.play_stream)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * Sets a string resource as the text and returns the same view with its own type, so it can be
     * built inline.
     */
    private fun <V : TextView> label(text: Int, view: V) = view.apply { setText(text) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playButton.setOnClickListener { service?.togglePlayback() }
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // With the SeekBar's default range of 0 to 100, this maps to a volume from 0f to
                // 1f.
                service?.setVolume(progress / 100f)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The order here is the on-screen order, top to bottom, and the tests read these children.
        listOf(
            label(R.string.station_name, TextView(this)), label(R.string.station_tagline, TextView(this)),
            nowPlaying, status, playButton, label(R.string.volume, TextView(this)), volume
        ).forEach(screen::addView)
        setContentView(screen)
        val intent = Intent(this, KWBEPlaybackService::class.java)
        // The service is started as well as bound, so unbinding in onDestroy does not by itself
        // end a started service.
        ContextCompat.startForegroundService(this, intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Cancelled first so the collector stops writing to views before the binding goes away.
        scope.cancel()
        unbindService(connection)
        super.onDestroy()
    }
}
