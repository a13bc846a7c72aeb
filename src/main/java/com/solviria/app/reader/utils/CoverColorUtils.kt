package com.solviria.app.reader.utils

import com.readify.app.cn.R

/** A book without a cover gets a placeholder colour picked from its title: the same title, the same colour. */
object CoverColorUtils {

    /** The placeholder colour resources, in index order. */
    internal val placeholders = intArrayOf(
        R.color.reader_cover_placeholder_0, R.color.reader_cover_placeholder_1,
        R.color.reader_cover_placeholder_2, R.color.reader_cover_placeholder_3,
        R.color.reader_cover_placeholder_4, R.color.reader_cover_placeholder_5,
    )

    private val colors = intArrayOf(
        0xFF5B7FD6.toInt(), 0xFF4FA37A.toInt(), 0xFFD0784A.toInt(),
        0xFF9A5BC4.toInt(), 0xFFC94F6D.toInt(), 0xFF4F97A8.toInt(),
    )

    /** The title's index into the palette. */
    fun colorIndexOf(title: String?): Int = Math.floorMod((title ?: "").hashCode(), placeholders.size)

    /** The title's placeholder colour resource. */
    fun getCoverColor(title: String?): Int = placeholders[colorIndexOf(title)]

    fun colorIndex(title: String?): Int = getCoverColor(title)

    fun getPlaceholderColor(title: String?): Int = getCoverColor(title)

    fun colorFor(title: String?): Int = getCoverColor(title)

    fun defaultCoverRes(title: String?): Int = getCoverColor(title)

    fun genreColor(genre: String?): Int = getCoverColor(genre)

    /** The title's placeholder colour as a colour value. */
    fun colorOf(title: String?): Int = colors[colorIndexOf(title)]
}
