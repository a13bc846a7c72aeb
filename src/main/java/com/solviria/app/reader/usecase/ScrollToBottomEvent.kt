package com.solviria.app.reader.usecase

/** Asks the conversation list to scroll to its end; [forceScroll] even when the user scrolled away. */
data class ScrollToBottomEvent(val smooth: Boolean = true, val forceScroll: Boolean = false)
