package com.solviria.app.core.utils

import kotlinx.coroutines.flow.MutableSharedFlow

/** An event flow with no replay whose tryEmit succeeds while its buffer has room. */
fun <T> sharedFlow(): MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 64)
