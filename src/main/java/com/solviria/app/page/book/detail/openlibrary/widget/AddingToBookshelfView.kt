package com.solviria.app.page.book.detail.openlibrary.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The book detail's add-to-bookshelf control (BookDetailBinding's bookshelfView). */
class AddingToBookshelfView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
