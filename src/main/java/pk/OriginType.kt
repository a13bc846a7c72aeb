package pk

/** Where the open book comes from: a TXT or PDF source, or a local / imported file of another type. */
enum class OriginType {
    Txt,
    Pdf,
    LocalFile,
    ImportedFile,
}
