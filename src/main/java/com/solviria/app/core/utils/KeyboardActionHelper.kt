package com.solviria.app.core.utils

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Sets an edit text's IME action and hands its text to a handler when that action fires. */
object KeyboardActionHelper {
    enum class ImeAction(val id: Int) {
        SEARCH(EditorInfo.IME_ACTION_SEARCH),
        NEXT(EditorInfo.IME_ACTION_NEXT),
        DONE(EditorInfo.IME_ACTION_DONE),
        SEND(EditorInfo.IME_ACTION_SEND),
        GO(EditorInfo.IME_ACTION_GO)
    }

    /** [handler] gets the current text and answers whether the action was consumed. */
    fun bindImeAction(target: EditText, action: ImeAction, handler: (String) -> Boolean) {
        target.imeOptions = action.id
        target.setOnEditorActionListener { _, actionId, event ->
            val enterPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == action.id || enterPressed) handler(target.text?.toString().orEmpty()) else false
        }
    }
}
