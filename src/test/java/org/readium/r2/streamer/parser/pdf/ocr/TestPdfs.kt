/*
 * Builds small PDFs for the OCR tests with PDFBox. textPdf puts each text on its own letter-size
 * page as a real text layer. scannedPdf renders such a file page by page into images and draws
 * each one over a fresh page, so the result holds the same words only as pixels.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer

/** PDFs for tests: one page per text, in large type. */
object TestPdfs {
    fun textPdf(file: File, vararg pages: String): File = file.apply {
        PDDocument().use { doc ->
            pages.forEach { text ->
                val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                    // Each text is one line at 40 pt, starting 50 points from the left and 600 up;
                    // showText does not wrap, so a long text runs off the page.
                    s.newLineAtOffset(50f, 600f); s.showText(text); s.endText()
                }
            }
            doc.save(file)
        }
    }

    /** The same pages as images only, without a text layer. */
    fun scannedPdf(file: File, vararg pages: String): File {
        // The text version is written beside the target as source-<name> and stays there.
        val source = textPdf(File(file.parentFile, "source-" + file.name), *pages)
        Loader.loadPDF(source).use { text ->
            PDDocument().use { doc ->
                repeat(text.numberOfPages) { i ->
                    val image = LosslessFactory.createFromImage(doc, PDFRenderer(text).renderImage(i, 2f))
                    val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
                    // Scale 2 renders at 144 dpi, 1224 by 1584 pixels for a letter page, and
                    // drawing it at 612 by 792 points fills the whole page.
                    PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, 612f, 792f) }
                }
                doc.save(file)
            }
        }
        return file
    }
}
