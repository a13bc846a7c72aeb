/*
 * A closed set of book file formats: nine fixed objects compared by identity, and Other, which
 * carries an unlisted format's MIME type and extension, either of which may be null.
 */
package book

/** 书籍的原始文件格式。 */
sealed class OriginalType {
    object Txt : OriginalType()
    object Pdf : OriginalType()
    object Epub : OriginalType()
    object Mobi : OriginalType()
    object Azw : OriginalType()
    object Azw3 : OriginalType()
    object Fb2 : OriginalType()
    object Zip : OriginalType()
    object Docx : OriginalType()
    data class Other(val mimeType: String?, val extension: String?) : OriginalType()
}
