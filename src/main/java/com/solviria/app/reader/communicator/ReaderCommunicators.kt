/*
 * Exposes the session repositories of ReaderRepositories under communicator names, so code written
 * against those names reaches the same objects.
 */
package com.solviria.app.reader.communicator

import app.reader.repository.BookRepository
import app.reader.repository.ColorModeApplier
import app.reader.repository.ConversationRepository
import app.reader.repository.HighlightRepository
import app.reader.repository.ReaderRepositories
import app.reader.repository.ReadingRecordRepository
import app.reader.repository.ShareRepository
import readerapi.ReaderBookmarkRepository

/**
 * These aliases rename types only: a BookCommunicator is a BookRepository, with no wrapper in
 * between.
 */
typealias BookCommunicator = BookRepository
typealias NoteCommunicator = HighlightRepository
typealias BookmarkCommunicator = ReaderBookmarkRepository

/** The session's repositories under the names the host's communicators go by. */
interface ReaderCommunicators : ReaderRepositories {
    /**
     * Each getter has a default body that returns the matching repository property, so an
     * implementer supplies only the ReaderRepositories members.
     */
    fun getBookCommunicator(): BookCommunicator = bookRepository
    fun getNoteCommunicator(): NoteCommunicator = highlightRepository
    fun getBookmarkCommunicator(): BookmarkCommunicator = bookmarkRepository
    fun getConversationCommunicator(): ConversationRepository = conversationRepository
    fun getShareCommunicator(): ShareRepository = shareRepository
    fun getAppConfigCommunicator(): ColorModeApplier = colorModeApplier
    fun getReadingStatCommunicator(): ReadingRecordRepository = readingRecordRepository
}
