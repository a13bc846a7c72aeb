// Stand-in for Pdfium's PdfDocument (its package needs Android's native library): an opened
// PDF, held as an Apache PDFBox document.
package com.shockwave.pdfium

class PdfDocument internal constructor(internal val pdf: org.apache.pdfbox.pdmodel.PDDocument) {
    class Meta(val title: String, val author: String)

    class Bookmark(val title: String, val pageIdx: Long, val children: List<Bookmark>) {
        fun hasChildren(): Boolean = children.isNotEmpty()
    }
}
