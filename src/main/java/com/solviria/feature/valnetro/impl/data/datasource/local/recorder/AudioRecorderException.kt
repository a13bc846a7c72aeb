package com.solviria.feature.valnetro.impl.data.datasource.local.recorder

/** The microphone could not be opened or recording failed. */
class AudioRecorderException(message: String, cause: Throwable? = null) : Exception(message, cause)
