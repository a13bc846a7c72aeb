package com.solviria.app.core.utils

/** The image loader under the name most callers use. */
typealias ImageLoader = ImageLoader2
