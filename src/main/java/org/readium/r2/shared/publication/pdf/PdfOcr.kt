package org.readium.r2.shared.publication.pdf

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextBlock
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrWritingMode

/** Why a page's OCR is asked for; the order of urgency is the task arbiter's. */
enum class PdfOcrRequestReason { TTS_BLOCKING, VIEWPORT_CURRENT, TTS_PREFETCH, VIEWPORT_FORWARD, VIEWPORT_BACKWARD }

/**
 * The OCR line boxes of a page, kept as JSON with each line's char range in the page text.
 */
object PdfOcrBoundingBoxJson {
    enum class WritingMode { HORIZONTAL_LTR, VERTICAL_RTL }

    data class TextRange(val text: String, val start: Int, val end: Int)

    data class Box(val start: Int, val end: Int, val lineIndex: Int, val writingMode: WritingMode)

    private val SENTENCE_END = Regex("[.!?。！？；;…]+[\"'”’」』)）]*\\s*")

    /** The sentences of [text], trimmed, with their ranges. */
    fun sentenceRanges(text: String, @Suppress("UNUSED_PARAMETER") language: String?): List<TextRange> {
        val ranges = mutableListOf<TextRange>()
        var start = 0
        fun add(end: Int) {
            val raw = text.substring(start, end)
            val lead = raw.length - raw.trimStart().length
            val trimmed = raw.trim()
            if (trimmed.isNotEmpty()) ranges += TextRange(trimmed, start + lead, start + lead + trimmed.length)
            start = end
        }
        SENTENCE_END.findAll(text).forEach { add(it.range.last + 1) }
        if (start < text.length) add(text.length)
        return ranges
    }

    /** Boxes whose ranges fall outside [text] are dropped. */
    fun parseBoxes(json: String, text: String): List<Box> {
        if (json.isBlank()) return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getJSONObject(it) }
            .map { Box(it.getInt("start"), it.getInt("end"), it.getInt("line"), WritingMode.valueOf(it.getString("mode"))) }
            .filter { it.start in 0..it.end && it.end <= text.length }
    }

    /** One box per line, found in [text] in reading order. */
    fun fromBlocks(blocks: List<PdfOcrTextBlock>, text: String): String {
        val array = JSONArray()
        var from = 0
        blocks.flatMap { it.lines }.forEachIndexed { index, line ->
            val start = text.indexOf(line.text, from).takeIf { it >= 0 } ?: return@forEachIndexed
            from = start + line.text.length
            val mode = if (line.writingMode == PdfOcrWritingMode.VERTICAL_RTL) WritingMode.VERTICAL_RTL else WritingMode.HORIZONTAL_LTR
            array.put(JSONObject().put("start", start).put("end", from).put("line", index).put("mode", mode.name))
        }
        return array.toString()
    }
}
