/*
 * Implements ReadinDatabase for Room. It supplies the SQL that creates and drops its fourteen
 * tables, registers those tables with the invalidation tracker, and hands out one DAO per getter.
 * Room calls createOpenDelegate when the database is first opened. The delegate's createAllTables
 * builds a fresh file, dropAllTables clears it for the destructive fallback, and onOpen attaches
 * the tracker to the connection. Each DAO receives this database and is created the first time its
 * getter is called.
 */
package com.solviria.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.solviria.reader.nativ.legado.data.dao.ReadRecordDao
import com.solviria.reader.nativ.legado.data.dao.ReadRecordDao_Impl
import data.dao.AiConversationSessionDao
import data.dao.AiConversationSessionDao_Impl
import data.dao.BookDao
import data.dao.BookDao_Impl
import data.dao.BookmarkDao
import data.dao.BookmarkDao_Impl
import data.dao.ConversationDao
import data.dao.ConversationDao_Impl
import data.dao.GuestReadingDailyStatDao
import data.dao.GuestReadingDailyStatDao_Impl
import data.dao.LibraryGroupDao
import data.dao.LibraryGroupDao_Impl
import data.dao.NoteDao
import data.dao.NoteDao_Impl
import data.dao.ReadingFinishedPendingRecordDao
import data.dao.ReadingFinishedPendingRecordDao_Impl
import data.dao.ReadingIntervalRecordDao
import data.dao.ReadingIntervalRecordDao_Impl
import org.readium.r2.shared.data.db.dao.BookChapterDao
import org.readium.r2.shared.data.db.dao.BookChapterDaoImpl
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.dao.PdfOcrDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class ReadinDatabase_Impl : ReadinDatabase() {
  /**
   * Each DAO field is a synchronized Kotlin Lazy, so a DAO is constructed only on the first read
   * of its getter and is then reused by every caller, including callers on other threads.
   */
  private val _bookDao: Lazy<BookDao> = lazy { BookDao_Impl(this) }

  private val _libraryGroupDao: Lazy<LibraryGroupDao> = lazy { LibraryGroupDao_Impl(this) }

  private val _noteDao: Lazy<NoteDao> = lazy { NoteDao_Impl(this) }

  private val _bookmarkDao: Lazy<BookmarkDao> = lazy { BookmarkDao_Impl(this) }

  private val _conversationDao: Lazy<ConversationDao> = lazy { ConversationDao_Impl(this) }

  private val _aiConversationSessionDao: Lazy<AiConversationSessionDao> = lazy { AiConversationSessionDao_Impl(this) }

  private val _guestReadingDailyStatDao: Lazy<GuestReadingDailyStatDao> = lazy { GuestReadingDailyStatDao_Impl(this) }

  private val _readingIntervalRecordDao: Lazy<ReadingIntervalRecordDao> = lazy { ReadingIntervalRecordDao_Impl(this) }

  private val _readingFinishedPendingRecordDao: Lazy<ReadingFinishedPendingRecordDao> =
      lazy { ReadingFinishedPendingRecordDao_Impl(this) }

  private val _parsedBookDao: Lazy<org.readium.r2.shared.data.db.dao.BookDao> = lazy { org.readium.r2.shared.data.db.dao.BookDao_Impl(this) }

  private val _bookChapterDao: Lazy<BookChapterDao> = lazy { BookChapterDaoImpl(this) }

  private val _pdfOcrDao: Lazy<PdfOcrDao> = lazy { PdfOcrDao_Impl(this) }

  private val _readRecordDao: Lazy<ReadRecordDao> = lazy { ReadRecordDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 matches the @Database version. The two equal strings are the identity hashes
    // that Room compares with the hash recorded in the database file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "readin-1", "readin-1") {
      public override fun createAllTables(connection: SQLiteConnection) {
      // Columns follow BookEntity field by field: Booleans such as pinned are INTEGER, bookSource
      // is TEXT, and only nullable Kotlin fields lack NOT NULL. Inserting null into title
      // therefore fails with a constraint error.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `book` (`bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `cover` TEXT, `convertedBookUrl` TEXT, `sourceBookUrl` TEXT, `sourceFileType` TEXT NOT NULL, `sourceFilePath` TEXT NOT NULL, `sourceFileMd5` TEXT, `progress` TEXT, `lastReadAt` INTEGER NOT NULL, `bookStatus` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `orderTime` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `pinTime` INTEGER NOT NULL, `localFilePath` TEXT, `importState` INTEGER NOT NULL, `downloadState` INTEGER NOT NULL, `s3Id` TEXT, `thirdPartyBookUrlMd5` TEXT, `bookSource` TEXT, `ttsProgress` TEXT, `submittedFileName` TEXT, `sourcePdbId` TEXT, `groupId` INTEGER, `bookSyncState` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
      // groupId is a plain primary key without AUTOINCREMENT, so every group row needs an id from
      // the caller.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `library_group` (`groupId` INTEGER NOT NULL, `groupName` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `pinTime` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
      // The primary key is the local id. noteId may be null, so a note can exist on the device
      // before it gets a second id.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `note` (`id` TEXT NOT NULL, `noteId` TEXT, `bookId` TEXT NOT NULL, `completeCfi` TEXT NOT NULL, `originalText` TEXT NOT NULL, `chapter` TEXT, `type` INTEGER NOT NULL, `note` TEXT, `status` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isDelete` INTEGER NOT NULL, `uiState` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      // The uiState column holds BookmarkEntity's syncState field, renamed through @ColumnInfo.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmark` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `bookType` TEXT NOT NULL, `chapter` TEXT, `cfi` TEXT, `chapterCfiPath` TEXT, `page` INTEGER, `charIndex` INTEGER, `chapterIndex` INTEGER, `charOffsetInChapter` INTEGER, `length` INTEGER, `content` TEXT, `contentBefore` TEXT, `contentAfter` TEXT, `clientOperationTime` INTEGER NOT NULL, `uiState` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      // id has no AUTOINCREMENT, so each message id must be supplied, and reusing an id conflicts.
      // message_type and voteStatus hold enum values as TEXT.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`id` INTEGER NOT NULL, `bookId` TEXT NOT NULL, `sessionId` TEXT, `content` TEXT NOT NULL, `message_type` TEXT NOT NULL, `voteStatus` TEXT NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `localSeq` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      // AUTOINCREMENT makes SQLite never reuse a localId, even after the highest row is deleted.
      // sessionId carries no unique index, so one session id may appear in several rows.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_conversation_session` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `bookId` TEXT NOT NULL, `title` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
      // dayStr is the key, so each day has at most one row. A second insert for the same day
      // conflicts unless the DAO replaces the row.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_reading_daily_stat` (`dayStr` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `status` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`dayStr`))")
      // startTime and endTime are nullable, so an interval can be stored while it is still open.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `reading_interval_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` TEXT NOT NULL, `startTime` INTEGER, `endTime` INTEGER, `durationMs` INTEGER NOT NULL, `status` INTEGER NOT NULL, `pendingStatus` INTEGER NOT NULL, `businessReadyState` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
      connection.execSQL("CREATE TABLE IF NOT EXISTS `reading_finished_pending_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `day` TEXT NOT NULL, `bookId` TEXT NOT NULL, `businessReadyState` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
      // The reader library's parsed-book table is named books and keyed by a generated id. The
      // unique index below allows one row per file_path, so importing the same path twice
      // conflicts.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `title` TEXT, `file_md5` TEXT NOT NULL, `last_modified` INTEGER NOT NULL, `file_length` INTEGER NOT NULL, `charset` TEXT, `total_chapter_num` INTEGER NOT NULL, `total_word_count` INTEGER, `toc_rule` TEXT, `language` TEXT)")
      connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_books_file_path` ON `books` (`file_path`)")
      // ON DELETE CASCADE removes a book's chapters when its books row is deleted. The unique
      // index below stops two chapters of one book from sharing a chapter_index.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `book_chapters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `beforeTitleContent` TEXT NOT NULL, `is_preface` INTEGER NOT NULL, `is_generated_without_pattern` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `chapter_index` INTEGER NOT NULL, `word_count` INTEGER, `chapter_byte_start_offset_in_book` INTEGER, `chapter_byte_end_offset_in_book` INTEGER, `chapter_char_start_offset_in_book` INTEGER, `chapter_char_end_offset_in_book` INTEGER, `parent_id` INTEGER, `level` INTEGER NOT NULL, FOREIGN KEY(`book_id`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
      connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_book_chapters_book_id_chapter_index` ON `book_chapters` (`book_id`, `chapter_index`)")
      // One OCR document per file_path, enforced by the unique index that follows.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `page_count` INTEGER NOT NULL, `sample_status` INTEGER NOT NULL, `ordered_ocr_model_candidates` TEXT, `engine_id` TEXT, `engine_version` TEXT, `config_signature` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
      connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pdf_ocr_documents_file_path` ON `pdf_ocr_documents` (`file_path`)")
      // file_path and page_index together form the key, so each page of a file has at most one
      // row. There is no foreign key to pdf_ocr_documents, so deleting a document row does not
      // delete its pages.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_pages` (`file_path` TEXT NOT NULL, `page_index` INTEGER NOT NULL, `text` TEXT, `language` TEXT, `recognizer_model` TEXT, `bounding_boxes_json` TEXT, `page_width` REAL, `page_height` REAL, `status` INTEGER NOT NULL, `error_message` TEXT, `updated_at` INTEGER NOT NULL, `sample_source` TEXT, PRIMARY KEY(`file_path`, `page_index`))")
      // bookName is the key, so two books with the same name share one reading-time row.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `read_record` (`bookName` TEXT NOT NULL, `readTime` INTEGER NOT NULL, `lastRead` INTEGER NOT NULL, PRIMARY KEY(`bookName`))")
      }

      // Used by the destructive fallback before createAllTables rebuilds the same fourteen tables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `book`")
        connection.execSQL("DROP TABLE IF EXISTS `library_group`")
        connection.execSQL("DROP TABLE IF EXISTS `note`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmark`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `ai_conversation_session`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_reading_daily_stat`")
        connection.execSQL("DROP TABLE IF EXISTS `reading_interval_record`")
        connection.execSQL("DROP TABLE IF EXISTS `reading_finished_pending_record`")
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `book_chapters`")
        connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_documents`")
        connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_pages`")
        connection.execSQL("DROP TABLE IF EXISTS `read_record`")
      }

      // No extra rows or setup are added after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Connects the invalidation tracker to the opened connection, so writes to a listed table
      // notify observers of queries that read it.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // The pre- and post-migration hooks do nothing, since no migrations are defined.
      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Reports the schema as valid without comparing any columns, so a mismatch between a table
      // and its entity is not caught when the database opens.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * Lists the same fourteen tables as createAllTables; a table left out here would not notify
   * observers when it changes. The two empty maps declare no shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(
          this, mutableMapOf(), mutableMapOf(),
          "book", "library_group", "note", "bookmark", "conversation", "ai_conversation_session", "guest_reading_daily_stat", "reading_interval_record", "reading_finished_pending_record", "books", "book_chapters", "pdf_ocr_documents", "pdf_ocr_pages", "read_record",
      )

  public override fun clearAllTables() {
    // true tells performClear that the schema has foreign keys, namely book_chapters referencing
    // books. Every row of all fourteen tables is then deleted, but the tables themselves remain.
    super.performClear(true, "book", "library_group", "note", "bookmark", "conversation", "ai_conversation_session", "guest_reading_daily_stat", "reading_interval_record", "reading_finished_pending_record", "books", "book_chapters", "pdf_ocr_documents", "pdf_ocr_pages", "read_record")
  }

  /**
   * Every DAO maps to an empty list, so the builder does not have to supply any provided type
   * converter instance.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
      BookDao::class to emptyList(),
      LibraryGroupDao::class to emptyList(),
      NoteDao::class to emptyList(),
      BookmarkDao::class to emptyList(),
      ConversationDao::class to emptyList(),
      AiConversationSessionDao::class to emptyList(),
      GuestReadingDailyStatDao::class to emptyList(),
      ReadingIntervalRecordDao::class to emptyList(),
      ReadingFinishedPendingRecordDao::class to emptyList(),
      org.readium.r2.shared.data.db.dao.BookDao::class to emptyList(),
      BookChapterDao::class to emptyList(),
      PdfOcrDao::class to emptyList(),
      ReadRecordDao::class to emptyList(),
  )

  /**
   * With no auto-migrations, a version change falls back to the destructive rebuild set in
   * ReadinDatabase.create.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * Each getter returns the single instance held by its Lazy and creates it on the first call.
   */
  public override fun bookDao(): BookDao = _bookDao.value

  public override fun libraryGroupDao(): LibraryGroupDao = _libraryGroupDao.value

  public override fun noteDao(): NoteDao = _noteDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun aiConversationSessionDao(): AiConversationSessionDao = _aiConversationSessionDao.value

  public override fun guestReadingDailyStatDao(): GuestReadingDailyStatDao = _guestReadingDailyStatDao.value

  public override fun readingIntervalRecordDao(): ReadingIntervalRecordDao = _readingIntervalRecordDao.value

  public override fun readingFinishedPendingRecordDao(): ReadingFinishedPendingRecordDao = _readingFinishedPendingRecordDao.value

  public override fun parsedBookDao(): org.readium.r2.shared.data.db.dao.BookDao = _parsedBookDao.value

  public override fun bookChapterDao(): BookChapterDao = _bookChapterDao.value

  public override fun pdfOcrDao(): PdfOcrDao = _pdfOcrDao.value

  public override fun readRecordDao(): ReadRecordDao = _readRecordDao.value
}
