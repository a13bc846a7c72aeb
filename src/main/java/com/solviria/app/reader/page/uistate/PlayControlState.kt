package com.solviria.app.reader.page.uistate

/** The read-aloud play control of the reader page; [onPlayClick] takes (fromUser, playFromPage). */
data class PlayControlState(
    val onPlayClick: ((Boolean, Boolean) -> Unit)? = null,
)
