/*
 * Bundles the radio screen's playback state into one immutable value that starts stopped at volume
 * 1f.
 */
package com.quaveno.walkerbrownradio

/**
 * All fields are vals, so changes go through copy(), which keeps every field not named.
 */
data class RadioUiState(
    val isPlaying: Boolean = false,
    val status: String = "Tap Play to start streaming",
    val nowPlaying: String = "Live Stream Ready",
    val artist: String = "",
    val title: String = "",
    val coverArtUrl: String? = null,
    val volume: Float = 1f
)
