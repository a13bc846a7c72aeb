/*
 * Lets a caller scale playback volume by a multiplier.
 */
package org.readium.navigator.media.tts

public interface VolumeControl {
    public fun setVolume(volumeMultiplier: Float)
}
