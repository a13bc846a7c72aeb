/*
 * Singleton marker reporting the Readium media navigator's buffering state.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.MediaNavigator

internal data object Buffering : MediaNavigator.State.Buffering
