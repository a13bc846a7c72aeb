package chaptertext

/** A chapter's text as paragraphs, ready for layout; [sameTitleRemoved] if a repeated title was dropped. */
data class BookContent(
    val sameTitleRemoved: Boolean,
    val textList: List<String>,
)
