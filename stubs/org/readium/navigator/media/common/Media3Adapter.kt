// Stand-in for the Readium toolkit's Media3Adapter (not served): a navigator that a Media3
// session can drive as a Player.
package org.readium.navigator.media.common

import androidx.media3.common.Player

interface Media3Adapter {
    fun asMedia3Player(): Player
}
