package readermodel

/** A book's saved voice as the reader reads it: the voice id and when it was last set. */
data class BookOutlineItem(val voiceId: String?, val updateTime: Long?)
