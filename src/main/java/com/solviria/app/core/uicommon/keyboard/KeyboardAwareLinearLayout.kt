package com.solviria.app.core.uicommon.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A column that rises above the soft keyboard (its bottom padding follows the keyboard's height);
 * the excluded views stay where they were, moved back down by the same amount.
 */
class KeyboardAwareLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var excluded: List<View> = emptyList()
    private val basePadding = paddingBottom

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            setPadding(paddingLeft, paddingTop, paddingRight, basePadding + ime)
            excluded.forEach { it.translationY = ime.toFloat() }
            insets
        }
    }

    fun setExcludeViews(views: List<View>) {
        excluded = views
    }
}
