// Stand-in for the PaddleOCR engine (native models, not served): hands the page image to
// Debian's tesseract and reads its word boxes; without tesseract, recognizes no text.
package org.readium.r2.pdf.ocr.paddle

import android.content.Context
import android.graphics.Bitmap
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.streamer.parser.pdf.ocr.OcrModelCandidate
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngine
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngineFactory
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrGeometry
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrScript
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextBlock
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextElement
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextLine

class PaddleOcrEngineFactory(private val binary: String = "tesseract") : PdfOcrEngineFactory {
    override val engineId: String = "tesseract"
    override val engineVersion: String? = null
    override fun create(context: Context): PdfOcrEngine = TesseractEngine(binary)
}

private class TesseractEngine(private val binary: String) : PdfOcrEngine {
    private val languages: Set<String> = runCatching {
        ProcessBuilder(binary, "--list-langs").redirectErrorStream(true).start().inputStream.bufferedReader().readLines()
            .drop(1).map { it.trim() }.toSet()
    }.getOrDefault(emptySet())

    private val tessLanguage = mapOf(
        PdfOcrScript.LATIN to "eng", PdfOcrScript.CHINESE to "chi_sim", PdfOcrScript.DEVANAGARI to "hin",
        PdfOcrScript.JAPANESE to "jpn", PdfOcrScript.KOREAN to "kor",
    )

    override val candidateModels: List<OcrModelCandidate> =
        PdfOcrScript.entries.filter { tessLanguage[it] in languages }.map { OcrModelCandidate(it.modelName, it) }

    override val configSignature: String = "langs=" + languages.sorted().joinToString("+")

    override suspend fun recognize(bitmap: Bitmap, model: OcrModelCandidate): List<PdfOcrTextBlock> = withContext(Dispatchers.IO) {
        val lang = tessLanguage[model.script]?.takeIf { it in languages } ?: return@withContext emptyList()
        val png = File.createTempFile("ocr", ".png")
        try {
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            ImageIO.write(image, "png", png)
            val process = ProcessBuilder(binary, png.path, "stdout", "-l", lang, "tsv").start()
            val tsv = process.inputStream.bufferedReader().readLines()
            process.waitFor(60, TimeUnit.SECONDS)
            if (process.exitValue() != 0) error("tesseract failed: " + process.errorStream.bufferedReader().readText())
            parseTsv(tsv)
        } finally {
            png.delete()
        }
    }

    /** Words grouped into lines (block, paragraph, line) and blocks. */
    private fun parseTsv(rows: List<String>): List<PdfOcrTextBlock> {
        val words = rows.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        return words.groupBy { it[2] }.values.map { blockWords ->
            val lines = blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                val elements = lineWords.map { w ->
                    val (l, t, wd, h) = w.subList(6, 10).map { it.toFloat() }
                    PdfOcrTextElement(w[11], w[10].toFloat() / 100f, PdfOcrGeometry(l, t, l + wd, t + h))
                }
                PdfOcrTextLine(
                    text = elements.joinToString(" ") { it.text },
                    confidence = elements.mapNotNull { it.confidence }.average().toFloat(),
                    geometry = null,
                    elements = elements,
                )
            }
            PdfOcrTextBlock(lines.joinToString("\n") { it.text }, null, lines)
        }
    }
}
