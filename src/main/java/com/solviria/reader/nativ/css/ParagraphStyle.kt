package com.solviria.reader.nativ.css

import rm.ColumnBlock
import rm.TextShadow

/**
 * Resolved per-paragraph styling. A null field means no explicit value was set.
 *
 * Units conventions:
 *  - *Px suffix: pixels at 1× device density.
 *  - *Ratio suffix: dimensionless multiplier relative to the user's base value.
 */
data class ParagraphStyle(
    val fontSizeRatio: Float? = null,
    val fontFamilyKey: String? = null,
    val fontStyle: FontStyle? = null,
    val fontWeightBold: Boolean? = null,
    val fontVariant: FontVariant? = null,
    val textAlign: TextAlign? = null,
    val textIndent: Float? = null,
    val lineHeightRatio: Float? = null,
    val direction: Direction? = null,
    // Colors (ARGB)
    val colorInt: Int? = null,
    val backgroundColorInt: Int? = null,
    val textDecorationColorInt: Int? = null,
    // Spacing (pixels at 1×)
    val marginTopPx: Int? = null,
    val marginRightPx: Int? = null,
    val marginBottomPx: Int? = null,
    val marginLeftPx: Int? = null,
    val paddingTopPx: Int? = null,
    val paddingRightPx: Int? = null,
    val paddingBottomPx: Int? = null,
    val paddingLeftPx: Int? = null,
    // Borders
    val borderTopWidthPx: Int? = null,
    val borderRightWidthPx: Int? = null,
    val borderBottomWidthPx: Int? = null,
    val borderLeftWidthPx: Int? = null,
    val borderColorInt: Int? = null,
    val borderRadiusPx: Int? = null,
    val borderTopStyle: BorderStyle? = null,
    // Effects
    val textShadow: TextShadow? = null,
    // Layout / text extras
    val letterSpacingPx: Float? = null,      // CSS letter-spacing — extra px between glyphs
    val display: Display? = null,
    val float: FloatMode? = null,
    val whiteSpace: WhiteSpaceMode? = null,
    val wordBreak: WordBreakMode? = null,
    val overflowWrap: OverflowWrapMode? = null,
    val textTransform: TextTransformMode? = null,
    // Word-spacing extras
    val wordSpacingPx: Float? = null,        // CSS word-spacing — extra px between words
    // CSS page-break before/after the paragraph
    val pageBreakBefore: Boolean? = null,
    val pageBreakAfter: Boolean? = null,
    // Drop-cap: size as multiplier of base font size.
    val dropCapRatio: Float? = null,
    // Index of the layout container holding this paragraph. Null means the paragraph is not
    // inside a container.
    val containerSeq: Int? = null,
    // Seqs of the outer containers that enclose [containerSeq]. Null when there are none.
    val outerContainerSeqs: List<Int>? = null,
    // Extra nested-container padding (in CSS px) for the left and right edges.
    val nestedExtraPadLeftPx: Int? = null,
    val nestedExtraPadRightPx: Int? = null,
    // Suppress paragraph spacing for this element.
    val suppressParagraphSpacing: Boolean? = null,
    // Column-flow block this paragraph belongs to. Null means not inside a column-flow block.
    val columnBlock: ColumnBlock? = null
) {
    /**
     * Returns a new style where any non-null field in [overrides] takes precedence.
     * Element-local fields are not carried over and come out null.
     */
    fun merge(overrides: ParagraphStyle): ParagraphStyle = ParagraphStyle(
        fontSizeRatio = overrides.fontSizeRatio ?: fontSizeRatio,
        fontFamilyKey = overrides.fontFamilyKey ?: fontFamilyKey,
        fontStyle = overrides.fontStyle ?: fontStyle,
        fontWeightBold = overrides.fontWeightBold ?: fontWeightBold,
        fontVariant = overrides.fontVariant ?: fontVariant,
        textAlign = overrides.textAlign ?: textAlign,
        textIndent = overrides.textIndent ?: textIndent,
        lineHeightRatio = overrides.lineHeightRatio ?: lineHeightRatio,
        direction = overrides.direction ?: direction,
        colorInt = overrides.colorInt ?: colorInt,
        backgroundColorInt = overrides.backgroundColorInt ?: backgroundColorInt,
        textDecorationColorInt = overrides.textDecorationColorInt ?: textDecorationColorInt,
        marginTopPx = overrides.marginTopPx ?: marginTopPx,
        marginRightPx = overrides.marginRightPx ?: marginRightPx,
        marginBottomPx = overrides.marginBottomPx ?: marginBottomPx,
        marginLeftPx = overrides.marginLeftPx ?: marginLeftPx,
        paddingTopPx = overrides.paddingTopPx ?: paddingTopPx,
        paddingRightPx = overrides.paddingRightPx ?: paddingRightPx,
        paddingBottomPx = overrides.paddingBottomPx ?: paddingBottomPx,
        paddingLeftPx = overrides.paddingLeftPx ?: paddingLeftPx,
        borderTopWidthPx = overrides.borderTopWidthPx ?: borderTopWidthPx,
        borderRightWidthPx = overrides.borderRightWidthPx ?: borderRightWidthPx,
        borderBottomWidthPx = overrides.borderBottomWidthPx ?: borderBottomWidthPx,
        borderLeftWidthPx = overrides.borderLeftWidthPx ?: borderLeftWidthPx,
        borderColorInt = overrides.borderColorInt ?: borderColorInt,
        borderRadiusPx = overrides.borderRadiusPx ?: borderRadiusPx,
        borderTopStyle = overrides.borderTopStyle ?: borderTopStyle,
        textShadow = overrides.textShadow ?: textShadow,
        letterSpacingPx = overrides.letterSpacingPx ?: letterSpacingPx,
        display = overrides.display ?: display,
        float = overrides.float ?: float,
        whiteSpace = overrides.whiteSpace ?: whiteSpace,
        wordBreak = overrides.wordBreak ?: wordBreak,
        overflowWrap = overrides.overflowWrap ?: overflowWrap,
        textTransform = overrides.textTransform ?: textTransform,
        wordSpacingPx = overrides.wordSpacingPx ?: wordSpacingPx,
        pageBreakBefore = overrides.pageBreakBefore ?: pageBreakBefore,
        pageBreakAfter = overrides.pageBreakAfter ?: pageBreakAfter,
        // dropCapRatio is not carried through the merge and stays at its default.
        // containerSeq is element-local — never carried through the merge.
        containerSeq = null,
        // outerContainerSeqs is also element-local: never carried through the merge.
        outerContainerSeqs = null,
        // nestedExtraPadLeftPx / nestedExtraPadRightPx are element-local — never carried
        // through the merge.
        nestedExtraPadLeftPx = null,
        nestedExtraPadRightPx = null,
        // suppressParagraphSpacing is carried through the merge like the inherited styles.
        suppressParagraphSpacing = overrides.suppressParagraphSpacing ?: suppressParagraphSpacing,
        // columnBlock is element-local — never carried through the merge.
        columnBlock = null
    )

    companion object {
        // Every field is null, so this means "nothing explicitly set", and an instance compares
        // equal to any other all-null ParagraphStyle() under data-class equality. Since no field
        // holds a mutable value here, one shared instance can serve every caller. As the overrides
        // argument of merge it keeps the receiver's inherited fields, but merge still drops the
        // element-local ones. For example, a style with fontSizeRatio = 1.2f and containerSeq = 3
        // merged with EMPTY comes out with fontSizeRatio = 1.2f and containerSeq = null, so
        // s.merge(EMPTY) equals s only when s has no container, nesting padding, column block or
        // drop-cap values. As the receiver, EMPTY.merge(s) copies s's inherited fields and
        // suppressParagraphSpacing, with the same element-local fields cleared.
        val EMPTY = ParagraphStyle()
    }
}
