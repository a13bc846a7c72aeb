package com.solviria.app.reader.page

/** Where a pull on the reader's page stands. */
internal enum class PullGestureState { IDLE, PULLING, RELEASED }
