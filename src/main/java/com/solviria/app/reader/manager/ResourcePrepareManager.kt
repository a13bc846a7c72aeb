package com.solviria.app.reader.manager

import com.solviria.app.core.model.Result
import com.solviria.app.reader.page.ReaderRepository
import logging.Logger

/** Readies the reader's resources before a book opens: the built-in fonts, then the server's font list. */
class ResourcePrepareManager {

    suspend fun initialize() {
        ReaderRepository.loadCachedFontList()
    }

    suspend fun preload() {
        val result = ReaderRepository.getFontConfigsFromServer()
        if (result !is Result.Success<*>) Logger.w(TAG, "preload: font configs not loaded: $result")
    }

    private companion object {
        const val TAG = "ResourcePrepareManager"
    }
}
