package ru.lordetro.android.squadtube.squadwatch

/**
 * Single callback that a seek bar uses to move the player.
 */
interface YouTubePlayerSeekBarListener {
        /**
         * Called to seek the player to [time].
         */
        fun seekTo(time: Float)
}
