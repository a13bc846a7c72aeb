package app.reader.repository

/** The reading record the host keeps (reading time, notes added). */
interface ReadingRecordRepository

/** Applies the reader's colour mode to the host app. */
interface ColorModeApplier

/** The AI conversation and the book conversion the host runs for the reader. */
interface ConversationRepository
