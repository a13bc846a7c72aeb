/*
 * Draws one run of characters (charData) that spans start..end horizontally inside its TextLine.
 * Each state flag setter acts only when the value changes, and then adjusts a per-type counter on
 * the current textLine; most of them also invalidate that line. draw copies the title or body
 * paint into a pooled Paint and hands it to drawWithPaint. drawWithPaint paints backgrounds,
 * borders, the styled glyphs and then decorations, with y measured from the line top, and puts
 * back the paint fields it changed before drawing decoration lines. drawRubyAnnotation centers
 * ruby text above the columns whose chapterPos falls inside the annotation range.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build

import androidx.annotation.Keep

import com.solviria.reader.nativ.css.FontStyle
import com.solviria.reader.nativ.css.FontVariant
import com.solviria.reader.nativ.css.VerticalAlign
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.link.LinkType

import state.AppState

import palette.ColorPalette

import highlight.HighlightList

import pool.PaintPool

import java.util.Locale

import style.InlineStyle
import style.RubyAnnotation

import math.FloatMathUtils

import theme.ThemeProvider

/**
 * Being a data class, equals, hashCode and copy use only start, end and charData. Two columns with
 * the same span and text are equal even when their selection, link or highlight flags differ.
 */
@Keep
data class TextColumn(
    override var start: Float,
    override var end: Float,
    val charData: String,
) : BaseColumn {

    /**
     * The flag setters below change the counters of whichever line is assigned when they run.
     * Assign the owning line before setting flags, so the counts land on that line.
     */
    override var textLine: TextLine = TextLine.emptyTextLine

    /**
     * Only a real change invalidates the line. When true, the overlay in view.selectedPaint is
     * drawn last, over the text and every decoration.
     */
    var selected: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
            }
            field = value
        }

    /**
     * The line's counter moves only when the value switches between null and non-null. Null to a
     * style adds 1, a style to null subtracts 1, and style A to style B leaves it unchanged. This
     * setter does not invalidate the line.
     */
    var inlineStyle: InlineStyle? = null
        set(value) {
            val hasOld = field != null
            val hasNew = value != null
            if (hasOld != hasNew) {
                if (hasNew) textLine.inlineStyleColumnCount++
                else textLine.inlineStyleColumnCount--
            }
            field = value
        }

    /**
     * The counter moves only on a real change, so setting true twice still counts the column once.
     */
    var isSearchResult: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.searchResultColumnCount++
                else textLine.searchResultColumnCount--
            }
            field = value
        }

    /**
     * Counts link columns on the line but, unlike the other flags, does not invalidate it.
     */
    var isLink: Boolean = false
        set(value) {
            if (field != value) {
                if (value) textLine.linkColumnCount++
                else textLine.linkColumnCount--
            }
            field = value
        }

    var linkRawHref: String? = null
    /**
     * The link underline in drawWithPaint needs a non-null linkType other than FootnotePopup.
     */
    var linkType: LinkType? = null

    var isSyntheticIndent: Boolean = false
    /**
     * -1 keeps the column out of ruby spans, because drawRubyAnnotation skips columns with a
     * negative chapterPos.
     */
    var chapterPos: Int = -1
    /**
     * Shares ttsColumnCount with isTtsToken, so a column with both flags set adds 2 to that count.
     */
    var isTtsUtterance: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.ttsColumnCount++
                else textLine.ttsColumnCount--
            }
            field = value
        }

    var ttsUtteranceTint: Int = 0

    var isTtsToken: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.ttsColumnCount++
                else textLine.ttsColumnCount--
            }
            field = value
        }
    var ttsTokenTint: Int = 0
    /**
     * Draw order is color, search fill, background, borders, paint overrides, glyphs, paint
     * restore, then decoration lines, highlight and selection. Because decorations come after the
     * restore, they use the restored size, style and stroke width, but keep the resolved color.
     */
    private fun drawWithPaint(view: ContentTextView, canvas: Canvas, textPaint: android.graphics.Paint) {
        val isReadAloud = textLine.isReadAloud
        val isSearch = isSearchResult
        val isLink = isLink
        val inline = inlineStyle

        val inlineColor = inline?.textColor
        val colorImportant = inline?.colorImportant == true

        val blockColor = textLine.paragraphStyle?.colorInt

        val resolvedColor = resolveTextColumnColor(
            isReadAloud = isReadAloud,
            isSearchResult = isSearch,
            isLink = isLink,
            inlineColor = inlineColor,
            isSyntheticBold = colorImportant,
            blockColor = blockColor,
            defaultColor = ColorPalette.textColor,
            linkColor = ColorPalette.linkColor,
            searchHighlightColor = HighlightList.defaultColor(),
        )
        // The color is set only when it differs, and it is not put back afterwards, so decoration
        // lines drawn with textPaint share the text color.
        if (textPaint.color != resolvedColor) textPaint.color = resolvedColor

        // A fixed-color fill covers the whole line height under the text.
        if (isSearchResult) {
            val paint = android.graphics.Paint().apply {
                color = 0x4DFF0000
                style = android.graphics.Paint.Style.FILL
            }
            canvas.drawRect(start, 0f, end, textLine.lineBottom - textLine.lineTop, paint)
        }

        val bgColor = inline?.backgroundColor
        val themeBackgroundColor = ThemeProvider.tokensFor(AppState.theme).backgroundColor
        // A background equal to the current theme background is skipped, so it never hides a
        // highlight drawn beneath it.
        if (inline != null && bgColor != null && bgColor != themeBackgroundColor) {
            // A null or non-positive scale counts as 1. The padding limits follow the text size:
            // size 40 gives 4 horizontally and 3.2 vertically.
            val scale = inline.scale?.takeIf { it > 0f } ?: 1f
            val maxHorizontalPadding = textPaint.textSize * 0.10f
            val maxVerticalPadding = textPaint.textSize * 0.08f
            val paddingH = FloatMathUtils.clamp((inline.paddingHorizontal ?: 0f) * scale, maxHorizontalPadding)
            val paddingV = FloatMathUtils.clamp((inline.paddingVertical ?: 0f) * scale, maxVerticalPadding)
            val paint = android.graphics.Paint().apply {
                color = inline.backgroundColor!!
                style = android.graphics.Paint.Style.FILL
                isAntiAlias = true
            }
            // Only columns marked as inline edges grow sideways, so a styled run split over
            // several columns widens only at its outer ends.
            val l = if (isInlineEdgeLeft) start - paddingH else start
            val t = 0f - paddingV
            val r = if (isInlineEdgeRight) end + paddingH else end
            val b = textLine.lineBottom - textLine.lineTop + paddingV
            val radiusPx = inline.radius
            // Corners are rounded only on an edge column with a positive radius, so the inner
            // seams of a run stay square.
            if (radiusPx != null && radiusPx > 0 && (isInlineEdgeLeft || isInlineEdgeRight)) {
                val r2 = radiusPx.toFloat()
                canvas.drawRoundRect(l, t, r, b, r2, r2, paint)
            } else {
                canvas.drawRect(l, t, r, b, paint)
            }
        }

        if (inline?.borderColor != null) {
            val bt = inline.borderTop ?: 0
            val br = inline.borderRight ?: 0
            val bb = inline.borderBottom ?: 0
            val bl = inline.borderLeft ?: 0
            // A border color with all four widths at zero draws nothing.
            val hasBorder = bt > 0 || br > 0 || bb > 0 || bl > 0
            if (hasBorder) {
                val scale = inline.scale?.takeIf { it > 0f } ?: 1f
                val maxHorizontalPadding = textPaint.textSize * 0.10f
                val maxVerticalPadding = textPaint.textSize * 0.08f
                val paddingH = FloatMathUtils.clamp((inline.paddingHorizontal ?: 0f) * scale, maxHorizontalPadding)
                val paddingV = FloatMathUtils.clamp((inline.paddingVertical ?: 0f) * scale, maxVerticalPadding)
                val paint = android.graphics.Paint().apply {
                    color = inline.borderColor!!
                    style = android.graphics.Paint.Style.FILL
                    isAntiAlias = true
                }
                // The border box uses the same padded bounds as the background, and each width is
                // drawn inward from its box edge.
                val l = if (isInlineEdgeLeft) start - paddingH else start
                val r = if (isInlineEdgeRight) end + paddingH else end
                val t = 0f - paddingV
                val b = textLine.lineBottom - textLine.lineTop + paddingV
                // Top & bottom borders: all segments
                if (bt > 0) canvas.drawRect(l, t, r, t + bt, paint)
                if (bb > 0) canvas.drawRect(l, b - bb, r, b, paint)
                // Left & right borders: first/last segment only
                if (bl > 0 && isInlineEdgeLeft) canvas.drawRect(l, t, l + bl, b, paint)
                if (br > 0 && isInlineEdgeRight) canvas.drawRect(r - br, t, r, b, paint)
            }
        }

        // These are saved because the font, size, bold, skew and small-caps steps below change the
        // paint. They are restored before the decoration lines, which reuse textPaint.
        val originalIsFakeBoldText = textPaint.isFakeBoldText
        val originalTextSkewX = textPaint.textSkewX
        val originalTextSize = textPaint.textSize
        val originalFontFeatureSettings = textPaint.fontFeatureSettings
        val originalTypeface = textPaint.typeface
        val originalStyle = textPaint.style
        val originalStrokeWidth = textPaint.strokeWidth

        val fontFamily = textLine.paragraphStyle?.fontFamilyKey
        if (fontFamily != null) {
            // When the family key resolves to null, the current typeface stays.
            textLine.resolveTypefaceForFamilyKey(fontFamily)?.let { textPaint.typeface = it }
        }

        val fontSizeScale = textLine.paragraphStyle?.fontSizeRatio
        // A ratio of 0.8 turns size 40 into 32. Later size steps start again from
        // originalTextSize, so they replace this value rather than multiply it.
        if (fontSizeScale != null && fontSizeScale > 0f && fontSizeScale != 1f) {
            textPaint.textSize = fontSizeScale * originalTextSize
        }

        val useColumnFakeBold = textLine.paragraphStyle?.fontWeightBold == true || inline?.syntheticBold == true
        // A real bold typeface is used when supported. Otherwise fake bold is used with a stroke
        // of textSize / 35, so size 35 gives a 1px stroke.
        if (useColumnFakeBold) {
            if (ChapterProvider.supportsBoldTypeface()) {
                textPaint.typeface = ChapterProvider.boldTypeface(textPaint.typeface)
                textPaint.isFakeBoldText = false
            } else {
                textPaint.isFakeBoldText = true
                textPaint.style = android.graphics.Paint.Style.FILL_AND_STROKE
                textPaint.strokeWidth = textPaint.textSize / 35f
            }
        }

        val fontStyle = textLine.paragraphStyle?.fontStyle
        val useColumnSkew = fontStyle == FontStyle.ITALIC || fontStyle == FontStyle.OBLIQUE || inline?.syntheticItalic == true
        if (useColumnSkew) {
            textPaint.textSkewX = -0.18f
        }

        val smallCaps = inline?.fontVariant == FontVariant.SMALL_CAPS
        if (smallCaps) {
            textPaint.fontFeatureSettings = "smcp"
        }

        // This replaces the ratio above. Ratio 0.8, scale 1.5 and size 40 give 60, not 48.
        val scale = inline?.scale
        if (scale != null && scale > 0f && scale != 1f) {
            textPaint.textSize = scale * originalTextSize
        }

        // Apply drop-cap font size scale for dropCapLine
        if (textLine.isDropCapLine) {
            // Only ratios above 1 apply, and they override the earlier sizes: 3.0 × 40 gives 120.
            val ddc = textLine.paragraphStyle?.dropCapRatio
            if (ddc != null && ddc > 1.0f) {
                textPaint.textSize = ddc * originalTextSize
            }
        }

        // Decoration Y coordinates; only super/sub set them, otherwise line-based defaults are used.
        var underlineY: Float? = null
        var lineThroughY: Float? = null

        var baseY = textLine.lineBase - textLine.lineTop  // baseline relative to the line top

        // Vertical alignment shifts the baseline
        val verticalAlign = inline?.verticalAlign
        // With size 40, SUPER draws at 28 and raises the baseline by 12, and SUB draws at 28 and
        // lowers it by 6, both replacing earlier size changes. MIDDLE raises the baseline by 10.
        // TEXT_TOP adds 0.7 of the current ascent, which is negative, so an ascent of -37 moves
        // the baseline up by 25.9. TEXT_BOTTOM lowers it by half the descent.
        when (verticalAlign) {
            null, VerticalAlign.BASELINE -> Unit
            VerticalAlign.SUPER -> {
                val shrinkRatio = 0.7f
                val preferredRiseRatio = 0.3f
                // super: baseline shifts up by a fraction of parent font-size
                textPaint.textSize = originalTextSize * shrinkRatio
                baseY -= preferredRiseRatio * originalTextSize
                // Decoration Y with the shrunk font
                val fontMetrics = textPaint.fontMetrics
                underlineY = fontMetrics.descent + baseY
                lineThroughY = (fontMetrics.ascent + fontMetrics.descent) / 2f + baseY
            }
            VerticalAlign.SUB -> {
                val shrinkRatio = 0.7f
                val preferredLowerRatio = 0.15f
                // sub: baseline shifts down by a fraction of parent font-size
                textPaint.textSize = originalTextSize * shrinkRatio
                baseY += preferredLowerRatio * originalTextSize
                val fontMetrics = textPaint.fontMetrics
                underlineY = fontMetrics.descent + baseY
                lineThroughY = (fontMetrics.ascent + fontMetrics.descent) / 2f + baseY
            }
            VerticalAlign.TEXT_TOP -> {
                val textTopOffset = textPaint.fontMetrics.ascent
                baseY += textTopOffset
                baseY -= textTopOffset * 0.3f
            }
            VerticalAlign.TEXT_BOTTOM -> {
                baseY += textPaint.fontMetrics.descent * 0.5f
            }
            VerticalAlign.MIDDLE -> {
                val xHeightShift = 0.25f * originalTextSize
                baseY -= xHeightShift
            }
        }

        // Text shadow support
        val textShadow = inline?.textShadow
        if (textShadow != null) {
            // The blur has a floor of 0.01, because a shadow layer with radius 0 is removed
            // instead of drawn.
            val safeBlur = FloatMathUtils.atLeast(textShadow.blur, 0.01f)
            textPaint.setShadowLayer(
                safeBlur, textShadow.offsetX, textShadow.offsetY, textShadow.color,
            )
        }

        var textToDraw = charData
        // Only a single lowercase ASCII letter is uppercased and then shrunk (40 becomes 31.2).
        // Longer runs rely on the "smcp" feature alone.
        val shouldForceSmallCapsUppercase =
            smallCaps && textToDraw.length == 1 && textToDraw[0].isLowerCase() && textToDraw[0] in 'A'..'z'
        if (shouldForceSmallCapsUppercase) {
            textToDraw = textToDraw.uppercase(Locale.ROOT)
        }

        val originalSmallCapsTextSize = textPaint.textSize
        if (shouldForceSmallCapsUppercase) {
            textPaint.textSize = originalSmallCapsTextSize * 0.78f
        }

        when {
            // On API 35 and above, the glyphs shift right by half of one letter-spacing step: 0.1
            // em at size 40 gives 2px.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> {
                val letterSpacingOffset = textPaint.letterSpacing * textPaint.textSize * 0.5f
                canvas.drawText(
                    textToDraw,
                    start + letterSpacingOffset,
                    baseY,
                    textPaint,
                )
            }
            else -> {
                canvas.drawText(
                    textToDraw,
                    start,
                    baseY,
                    textPaint,
                )
            }
        }

        // This returns to the size in use before the small-caps shrink. The check further down
        // then returns to originalTextSize.
        if (shouldForceSmallCapsUppercase) {
            textPaint.textSize = originalSmallCapsTextSize
        }

        if (fontFamily != null) {
            textPaint.typeface = originalTypeface
        }
        if (useColumnFakeBold) {
            textPaint.typeface = originalTypeface
            textPaint.isFakeBoldText = originalIsFakeBoldText
        }
        if (useColumnSkew) {
            textPaint.textSkewX = originalTextSkewX
        }
        if (textPaint.textSize != originalTextSize) {
            textPaint.textSize = originalTextSize
        }
        if (textShadow != null) {
            textPaint.clearShadowLayer()
        }
        if (inline?.fontVariant == FontVariant.SMALL_CAPS) {
            textPaint.fontFeatureSettings = originalFontFeatureSettings
        }
        // Style and stroke width are always put back, so fake-bold stroking does not thicken the
        // decoration lines below.
        textPaint.style = originalStyle
        textPaint.strokeWidth = originalStrokeWidth

        // Any explicit underline value, including false, stops the automatic link underline.
        if (isLink && linkType != null && linkType != LinkType.FootnotePopup && inline?.underline == null) {
            // Link-only underline
            val y = underlineY ?: (textLine.lineBottom - textLine.lineTop - 1f)
            canvas.drawLine(start, y, end, y, textPaint)
        }

        if (inline?.underline == true) {
            val y = underlineY ?: (textLine.lineBottom - textLine.lineTop - 2f)
            canvas.drawLine(start, y, end, y, textPaint)
        }

        // Uses its own 2px stroke paint with 4px dashes and 4px gaps, in the text color.
        if (inline?.dashedUnderline == true) {
            val dashPaint = android.graphics.Paint().apply {
                color = textPaint.color
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 2f
                pathEffect = android.graphics.DashPathEffect(floatArrayOf(4f, 4f), 0f)
            }
            val y = underlineY ?: (textLine.lineBottom - textLine.lineTop - 2f)
            canvas.drawLine(start, y, end, y, dashPaint)
        }

        if (inline?.lineThrough == true) {
            // Without SUPER or SUB, the strike runs through the middle of the full line height,
            // not through the glyphs.
            val y = lineThroughY ?: ((textLine.lineBottom - textLine.lineTop) / 2f)
            canvas.drawLine(start, y, end, y, textPaint)
        }

        if (inline?.overline == true) {
            val tore = textPaint.fontMetrics
            // The ascent is read from the restored paint, so the overline follows the base font
            // size, not the super/sub or scaled size.
            val rawOverlineY = textLine.lineBase - textLine.lineTop + tore.ascent
            val overlineY = FloatMathUtils.atLeast(rawOverlineY, 1f)
            canvas.drawLine(start, overlineY, end, overlineY, textPaint)
        }

        // A 6px line sits 2px above the line bottom. Notes are dashed as 14 on, 12 off.
        if (isHighlightDecoration) {
            val paint = android.graphics.Paint().apply {
                color = highlightTint
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 6f
                if (isHighlightNote) {
                    pathEffect = android.graphics.DashPathEffect(floatArrayOf(14f, 12f), 0f)
                }
            }
            val y = textLine.lineBottom - textLine.lineTop - 2f
            canvas.drawLine(start, y, end, y, paint)
        }

        if (selected) {
            canvas.drawRect(start, 0f, end, textLine.lineBottom - textLine.lineTop, view.selectedPaint)
        }
    }

    /**
     * Adjusts highlightDecorationColumnCount and invalidates the line only on a real change.
     */
    var isHighlightDecoration: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.highlightDecorationColumnCount++
                else textLine.highlightDecorationColumnCount--
            }
            field = value
        }
    var highlightTint: Int = 0
    var highlightDecorationId: String? = null
    var isHighlightNote: Boolean = false
    /**
     * These edge flags mark the first and last column of a styled run. They decide padding,
     * rounded corners and side borders in drawWithPaint.
     */
    var isInlineEdgeLeft: Boolean = false
    var isInlineEdgeRight: Boolean = false

    /**
     * Copying into a pooled paint keeps per-column changes off the shared title and body paints.
     * The finally block returns the paint to the pool even if drawing throws.
     */
    override fun draw(view: ContentTextView, canvas: Canvas) {
        val isTitle = textLine.isTitle
        val globalPaint = if (isTitle) ChapterProvider.titlePaint() else ChapterProvider.bodyPaint()

        val paint = PaintPool.obtain()
        paint.set(globalPaint)
        try {
            drawWithPaint(view, canvas, paint)
        } finally {
            PaintPool.release(paint)
        }
    }

    /**
     * The span starts at this column's own bounds and widens over every TextColumn on the line
     * whose chapterPos lies in [startPos, endPos). A span of 100..160 with ruby text 20 wide puts
     * offsetX at 120.
     */
    internal fun drawRubyAnnotation(canvas: Canvas, annotation: RubyAnnotation) {
        // Find the span of base text columns that this annotation covers
        var annotMinX = start
        var annotMaxX = end
        for (col in textLine.columns) {
            if (col is TextColumn && col.chapterPos >= 0) {
                if (col.chapterPos >= annotation.startPos && col.chapterPos < annotation.endPos) {
                    if (col.start < annotMinX) annotMinX = col.start
                    if (col.end > annotMaxX) annotMaxX = col.end
                }
            }
        }

        val baseFont = if (textLine.isTitle) ChapterProvider.titlePaint() else ChapterProvider.bodyPaint()
        // Create a paint at half the base text size
        val paint = Paint(baseFont).apply {
            textSize = baseFont.textSize * 0.5f
            isAntiAlias = true
        }

        // Measure annotation text width
        val annotationWidth = paint.measureText(annotation.text)
        val offsetX = (annotMinX + annotMaxX) / 2f - annotationWidth / 2f

        // Draw horizontally centered above the base characters.
        // Use font ascent for the baseline and subtract descent to keep a visible
        // gap between ruby text and base text.
        val baseAscent = baseFont.fontMetrics.ascent
        val rubyDescent = paint.fontMetrics.descent
        // The base ascent is negative, so this lands above the base glyph tops. It then moves up
        // 1px more plus the ruby descent, so the ruby glyphs do not reach the base text.
        val rubyBaseline = (textLine.lineBase - textLine.lineTop) + baseAscent - 1f - rubyDescent
        canvas.drawText(annotation.text, offsetX, rubyBaseline, paint)
    }

    /** [isHighlightNote] under the name the note decoration clears it by. */
    var highlightNote: Boolean
        @JvmName("highlightNoteValue") get() = isHighlightNote
        @JvmName("applyHighlightNote") set(value) {
            isHighlightNote = value
        }

    /** Marks the column a search hit. */
    @JvmName("markSearchResult")
    fun setSearchResult(value: Boolean) {
        isSearchResult = value
    }
}
