package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.o_2

/**
 * A stateless singleton. As a data object, it gets a readable toString.
 */
internal data object Buffering : o_2.b_2.a_2
