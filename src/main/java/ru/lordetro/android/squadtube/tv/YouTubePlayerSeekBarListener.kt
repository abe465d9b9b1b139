/*
 * Declares two callbacks, each taking a playback time as Float.
 */
package ru.lordetro.android.squadtube.tv

interface YouTubePlayerSeekBarListener {
    fun seekTo(time: Float)

    fun userSelect(time: Float)
}
