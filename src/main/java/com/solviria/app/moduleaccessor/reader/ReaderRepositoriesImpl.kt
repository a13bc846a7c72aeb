/*
 * Assembles the reader's communicator bundle: each repository property returns one of the injected
 * communicators, so the reader module reaches app data only through these objects. The two TTS
 * entitlement checks delegate to the accessor's entitlements repository and log the request flag
 * and the result around the call. Nothing is cached here, and every getter returns the same
 * constructor instance each time.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.core.model.Result
import com.solviria.app.moduleaccessor.reader.communicator.AppConfigCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ConversationCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ReadingStatCommunicator
import com.solviria.app.moduleaccessor.reader.share.ShareCommunicator
import com.solviria.app.reader.communicator.BookCommunicator
import com.solviria.app.reader.communicator.ReaderCommunicators
import logging.Logger

/**
 * 实现阅读器所需的组合仓库接口。
 */
class ReaderRepositoriesImpl(
    private val bookCommunicator: BookCommunicator,
    private val noteCommunicator: NoteCommunicator,
    private val bookmarkCallback: BookmarkCallback,
    private val conversationCommunicator: ConversationCommunicator,
    private val shareCommunicator: ShareCommunicator,
    private val appConfigCommunicator: AppConfigCommunicator,
    private val readingStatCommunicator: ReadingStatCommunicator,
    private val accessor: ReaderModuleAccessor
) : ReaderCommunicators {
    /**
     * Notes serve as the reader's highlight source.
     */
    override val highlightRepository
        get() = noteCommunicator

    override val readingRecordRepository
        get() = readingStatCommunicator

    override val bookmarkRepository
        get() = bookmarkCallback

    /**
     * The app config communicator also acts as the color mode applier.
     */
    override val colorModeApplier
        get() = appConfigCommunicator

    override val conversationRepository
        get() = conversationCommunicator

    override val bookRepository
        get() = bookCommunicator

    override val shareRepository
        get() = shareCommunicator

    /**
     * forceRefresh is passed through unchanged; the entitlements repository decides what a refresh
     * means.
     */
    override suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean> {
        Logger.d("ReaderModuleAccessor", "isMultiEmotionTtsValid: forceRefresh=$forceRefresh")
        // The Result is returned as-is, failure included, so callers must handle both outcomes.
        val result = accessor.entitlementsRepository.isMultiEmotionTtsValid(forceRefresh)
        Logger.d("ReaderModuleAccessor", "isMultiEmotionTtsValid result=$result")
        return result
    }

    override suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean> {
        Logger.d("ReaderModuleAccessor", "isMultiRoleTtsValid: forceRefresh=$forceRefresh")
        val result = accessor.entitlementsRepository.isMultiRoleTtsValid(forceRefresh)
        Logger.d("ReaderModuleAccessor", "isMultiRoleTtsValid result=$result")
        return result
    }
}
