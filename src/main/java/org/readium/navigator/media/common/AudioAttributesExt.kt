package org.readium.navigator.media.common

import androidx.media3.common.AudioAttributes
import androidx.media3.common.util.Util

/** The stream whose volume keys control audio of these attributes. */
internal val AudioAttributes.streamType: Int
    get() = Util.getStreamTypeForAudioUsage(usage)
