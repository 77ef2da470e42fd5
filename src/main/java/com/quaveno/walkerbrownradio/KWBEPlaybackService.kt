/*
 * Runs a live radio stream inside a foreground media service. onCreate registers the notification
 * channel, builds an ExoPlayer with a single stream item, wraps it in a MediaSession and then goes
 * foreground. A player listener turns playback events into RadioUiState updates, published through
 * the uiState StateFlow. While playback is running, the listener also keeps a loop going that
 * fetches now-playing JSON every 15 seconds, and the notification is rebuilt after each change.
 * Bound clients reach the service through PlaybackBinder to call togglePlayback and setVolume and
 * to collect uiState.
 */
package com.quaveno.walkerbrownradio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class KWBEPlaybackService : MediaSessionService() {
    /**
     * Both lateinit fields are assigned in setupPlayer during onCreate, so touching them earlier
     * throws.
     */
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSession
    private val binder = PlaybackBinder()
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null or inactive means no polling loop is running. startMetadataPolling checks this to avoid
     * starting a second loop.
     */
    private var metadataJob: Job? = null
    /**
     * Every update copies the current value, so fields not named in the copy keep their previous
     * contents.
     */
    private val _uiState = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    inner class PlaybackBinder : Binder() {
        fun getService(): KWBEPlaybackService = this@KWBEPlaybackService
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        setupPlayer()
        // This must come after setupPlayer, because buildNotification reads mediaSession's token.
        startForeground(AppConfig.NOTIFICATION_ID, buildNotification())
    }

    private fun setupPlayer() {
        // Cross-protocol redirects are allowed, so a stream URL that redirects between https and
        // http still plays.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                )
            )
            .build()
            .apply {
                setMediaItem(
                    MediaItem.Builder()
                        .setUri(Uri.parse(AppConfig.STREAM_URL))
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(AppConfig.STATION_NAME)
                                .setArtist(AppConfig.TAGLINE)
                                .build()
                        )
                        .build()
                )
                // prepare only starts loading. Sound begins once play() is called, for example
                // through togglePlayback.
                prepare()
                volume = 1.0f
            }

        mediaSession = MediaSession.Builder(this, player).build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _uiState.value = _uiState.value.copy(
                    isPlaying = isPlaying,
                    status = if (isPlaying) "Now streaming live" else "Stream paused"
                )
                // Polling runs only while audio is actually playing. Pausing, buffering or an
                // error cancels it.
                if (isPlaying) startMetadataPolling() else stopMetadataPolling()
                refreshNotification()
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                // Both values are trimmed before joining. For example, artist " A " with a blank
                // title gives nowPlaying "A", and when both are blank nowPlaying falls back to the
                // station name.
                val title = mediaMetadata.title?.toString()?.trim().orEmpty()
                val artist = mediaMetadata.artist?.toString()?.trim().orEmpty()
                val fullTitle = listOf(artist, title).filter { it.isNotBlank() }.joinToString(" - ")
                _uiState.value = _uiState.value.copy(
                    nowPlaying = fullTitle.ifBlank { AppConfig.STATION_NAME },
                    title = title,
                    artist = artist
                )
                refreshNotification()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY can mean paused, so it checks player.isPlaying. IDLE and any other state
                // keep the previous status.
                val statusMessage = when (playbackState) {
                    Player.STATE_BUFFERING -> "Buffering stream..."
                    Player.STATE_READY -> if (player.isPlaying) "Now streaming live" else "Ready to play"
                    Player.STATE_ENDED -> "Stream ended"
                    else -> _uiState.value.status
                }
                _uiState.value = _uiState.value.copy(status = statusMessage)
                refreshNotification()
            }

            override fun onPlayerError(error: PlaybackException) {
                // isPlaying is forced to false here rather than waiting for onIsPlayingChanged, so
                // the notification shows "Paused" straight away.
                _uiState.value = _uiState.value.copy(
                    isPlaying = false,
                    status = "Playback error: ${error.message ?: "Unable to connect"}"
                )
                refreshNotification()
            }
        })
    }

    fun togglePlayback() {
        if (player.isPlaying) player.pause() else player.play()
    }

    fun setVolume(value: Float) {
        player.volume = value
        // The volume is passed through without clamping and mirrored into uiState so the UI shows
        // the same value.
        _uiState.value = _uiState.value.copy(volume = value)
    }

    private fun startMetadataPolling() {
        // This prevents a duplicate loop when playback toggles quickly.
        if (metadataJob?.isActive == true) return

        metadataJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                // runCatching swallows network and JSON errors, so a failed fetch just waits for
                // the next cycle.
                runCatching {
                    val json = JSONObject(URL(AppConfig.METADATA_URL).readText())
                    val artist = json.optString("artist", "")
                    // A missing title becomes the station name and a missing artist becomes empty.
                    // For example, {"artist":"X"} gives nowPlaying "X - Harbor Lane Sound".
                    val title = json.optString("title", AppConfig.STATION_NAME)
                    // With null as the fallback, a missing coverArt key leaves coverArtUrl null.
                    val coverArt = json.optString("coverArt", null)
                    val fullTitle = listOf(artist, title).filter { it.isNotBlank() }.joinToString(" - ")

                    // This hops back to Main for the state and notification update. It runs as a
                    // child of the polling coroutine, so cancelling metadataJob also drops any
                    // pending update.
                    launch(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            nowPlaying = fullTitle.ifBlank { AppConfig.STATION_NAME },
                            artist = artist,
                            title = title,
                            coverArtUrl = coverArt
                        )
                        refreshNotification()
                    }
                }
                // The 15-second delay is where cancellation from stopMetadataPolling usually takes
                // effect.
                delay(15_000)
            }
        }
    }

    private fun stopMetadataPolling() {
        metadataJob?.cancel()
        // Clearing the field lets the next startMetadataPolling launch a fresh loop.
        metadataJob = null
    }

    private fun buildNotification(): Notification {
        // All text is read from the current uiState at build time. The notification is marked
        // ongoing only while playing.
        return NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.kwbe_logo)
            .setContentTitle("KHLS FM")
            .setContentText(_uiState.value.nowPlaying)
            .setSubText(if (_uiState.value.isPlaying) "Live" else "Paused")
            .setOnlyAlertOnce(true)
            .setOngoing(_uiState.value.isPlaying)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionCompatToken)
            )
            .build()
    }

    private fun refreshNotification() {
        // Reusing the foreground notification's ID replaces it in place instead of posting a new
        // one.
        getSystemService(NotificationManager::class.java).notify(AppConfig.NOTIFICATION_ID, buildNotification())
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Below that, the channel ID passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                AppConfig.NOTIFICATION_CHANNEL_ID,
                "KHLS Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Playback controls for ${AppConfig.STATION_NAME}"
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    // Session binds get the session binder, other binds the local binder
    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent) ?: binder
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        // Every controller gets the same session, with no filtering by caller.
        return mediaSession
    }

    override fun onDestroy() {
        // Polling is stopped first, so no late result rebuilds the notification from a released
        // session.
        stopMetadataPolling()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }
}
