/*
 * A Robolectric shadow of AudioTrack whose playback head moves with the shadow clock instead of
 * jumping straight to the end of the written data.
 */
package com.quaveno.walkerbrownradio

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Plays at the pace of Robolectric's clock, as a device does; Robolectric's own plays all that is written at once. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames already played before the last pause.
     */
    private var played = 0L
    /**
     * Clock time when play started, or -1 while paused.
     */
    private var playingSince = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        // Frames are elapsed milliseconds times the sample rate over 1000, so 500 ms at 44100 Hz
        // gives 22050.
        val playing = if (playingSince < 0) 0 else (SystemClock.elapsedRealtime() - playingSince) * track.sampleRate / 1000
        // The position is capped at what the base shadow reports, so the head never passes the
        // data written so far.
        return minOf(played + playing, super.getPlaybackHeadPosition().toLong()).toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        playingSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun native_pause() {
        // The position is read before playingSince is reset, so it still counts the time since
        // play.
        played = playbackHeadPosition.toLong()
        playingSince = -1
    }
}
