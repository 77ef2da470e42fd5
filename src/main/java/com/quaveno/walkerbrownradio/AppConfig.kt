/*
 * Holds the stream and now-playing endpoints, each read once from a JVM system property with a
 * built-in default, plus fixed notification identifiers and station display text.
 */
package com.quaveno.walkerbrownradio

object AppConfig {
    val STREAM_URL: String =
        System.getProperty("kwbe.stream.url", "https://hello.citrus3.com:2020/stream/harborlanesound")
    val METADATA_URL: String =
        System.getProperty("kwbe.metadata.url", "https://hello.citrus3.com:2020/api/nowplaying/harborlanesound")

    const val NOTIFICATION_CHANNEL_ID = "kwbe_playback_channel"
    const val NOTIFICATION_ID = 1001

    const val STATION_NAME = "Harbor Lane Sound"
    const val TAGLINE = "Hip-Hop • R&B • Southern Soul • More"
}
