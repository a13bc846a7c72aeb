package com.solviria.reader.nativ.codec

/** How a locator decode ended. */
enum class DecodeOutcome { SUCCESS, TOTAL_FAIL }
