package com.solviria.app.reader.page.uistate

import androidx.annotation.StringRes

/** A toast the reader page shows. */
sealed class ReaderToastState {
    data class Res(@StringRes val resId: Int) : ReaderToastState()
}
