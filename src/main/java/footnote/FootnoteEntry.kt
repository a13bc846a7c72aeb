package footnote

/** A footnote reference routed from a paragraph: the ids of the notes it points at. */
data class FootnoteEntry(val noteIds: List<String>)
