/*
 * create reads the resource, decodes it, drops a leading byte-order mark and hands the text to
 * splitChapters, whose chunks give start and end char offsets into that text plus a count of
 * non-whitespace chars. A failed read is returned as is, before any decoding.
 */
package org.readium.adapter.txtlegado.document

import android.content.Context
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.resource.Resource
import textbook.TxtChunk
import textbook.TxtDocument
import textbook.TxtFactory

/**
 * Decodes a TXT file (UTF-8, else GB18030) and splits it into chapters at heading lines. Text
 * before the first heading is a preface; a book without headings is cut into fixed-size parts.
 */
class LegadoTxtDocumentFactory(
    @Suppress("unused") private val context: Context? = null,
) : TxtFactory<TxtDocument> {

    override suspend fun create(resource: Resource): Try<TxtDocument, Error> {
        val bytes = when (val read = resource.read()) {
            is Try.Success -> read.value
            is Try.Failure -> return Try.failure(read.value)
        }
        // The mark is removed before splitting, so chunk offsets count from the first char of the
        // book.
        val text = decode(bytes).removePrefix("\uFEFF")
        return Try.success(TxtDocument(text = text, chunks = splitChapters(text)))
    }

    companion object {
        /** Chapters cut without a heading hold about this many chars. */
        const val PART_LENGTH = 10_000

        private val HEADINGS = listOf(
            Regex("^第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇].{0,30}$"),
            Regex("^(Chapter|CHAPTER)\\s+[0-9IVXLCivxlc]+\\b.{0,40}$"),
            Regex("^(序章|序言|楔子|引子|尾声|后记|番外).{0,20}$"),
        )

        /**
         * Trimming lets indented headings and lines ending in a carriage return match; lines over
         * 50 chars are never headings.
         */
        fun isHeading(line: String): Boolean {
            val trimmed = line.trim()
            return trimmed.isNotEmpty() && trimmed.length <= 50 && HEADINGS.any { it.matches(trimmed) }
        }

        /**
         * Strict UTF-8 decoding throws on the first invalid byte sequence, which is what sends the
         * bytes to GB18030; a replacing decoder would never fall back.
         */
        private fun decode(bytes: ByteArray): String = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }

        private fun wordCount(text: String, start: Int, end: Int): Int =
            (start until end).count { !text[it].isWhitespace() }

        fun splitChapters(text: String): List<TxtChunk> {
            val headings = mutableListOf<Pair<Int, String>>()
            var offset = 0
            // Each line adds its length plus one for the newline split removed, so an offset is
            // where its line starts in text.
            for (line in text.split('\n')) {
                if (isHeading(line)) headings += offset to line.trim()
                offset += line.length + 1
            }
            if (headings.isEmpty()) {
                // Example: 25,000 chars give parts 1, 2 and 3 from 0, 10,000 and 20,000, the last
                // ending at 25,000. Empty text gives one untitled chunk from 0 to 0.
                return (0 until text.length step PART_LENGTH).mapIndexed { index, start ->
                    val end = minOf(text.length, start + PART_LENGTH)
                    TxtChunk("${index + 1}", start.toLong(), end.toLong(), isGeneratedWithoutPattern = true, wordCount = wordCount(text, start, end))
                }.ifEmpty { listOf(TxtChunk(null, 0, 0, isGeneratedWithoutPattern = true)) }
            }
            val chunks = mutableListOf<TxtChunk>()
            val firstStart = headings.first().first
            if (text.substring(0, firstStart).isNotBlank()) {
                chunks += TxtChunk(null, 0, firstStart.toLong(), isPreface = true, wordCount = wordCount(text, 0, firstStart))
            }
            headings.forEachIndexed { i, (start, title) ->
                val end = headings.getOrNull(i + 1)?.first ?: text.length
                chunks += TxtChunk(title, start.toLong(), end.toLong(), wordCount = wordCount(text, start, end))
            }
            return chunks
        }
    }
}
