/*
 * Plain enums with no values and no parsing. Each constant is a CSS keyword with hyphens as
 * underscores, e.g. small-caps as SMALL_CAPS.
 */
package com.solviria.reader.nativ.css

// Keyword values of the CSS properties that ParagraphStyle and inline styles carry.

enum class FontStyle { NORMAL, ITALIC, OBLIQUE }

enum class FontVariant { NORMAL, SMALL_CAPS }

enum class VerticalAlign { BASELINE, SUPER, SUB, TEXT_TOP, TEXT_BOTTOM, MIDDLE }

/**
 * START and END follow the text direction in CSS; LEFT and RIGHT don't.
 */
enum class TextAlign { START, END, LEFT, RIGHT, CENTER, JUSTIFY }

enum class Direction { LTR, RTL }

enum class BorderStyle { NONE, SOLID, DASHED, DOTTED, DOUBLE }

/**
 * NONE stands for display: none.
 */
enum class Display { BLOCK, INLINE, INLINE_BLOCK, NONE }

enum class FloatMode { NONE, LEFT, RIGHT }

enum class WhiteSpaceMode { NORMAL, PRE, PRE_WRAP, PRE_LINE, NOWRAP }

enum class WordBreakMode { NORMAL, BREAK_ALL, KEEP_ALL }

enum class OverflowWrapMode { NORMAL, BREAK_WORD, ANYWHERE }

enum class TextTransformMode { NONE, UPPERCASE, LOWERCASE, CAPITALIZE }
