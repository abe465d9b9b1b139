package ru.lordetro.android.squadtube.googlecast

import androidx.mediarouter.app.MediaRouteButton

/**
 * A container that [MediaRouteButton]s can be added to and removed from.
 */
interface MediaRouteButtonContainer {

    /**
     * Removal expects the same instance that was added.
     */
    fun addMediaRouteButton(mediaRouteButton: MediaRouteButton)
    fun removeMediaRouteButton(mediaRouteButton: MediaRouteButton)

}
