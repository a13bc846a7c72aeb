package com.solviria.app.reader.utils

import kotlinx.coroutines.CoroutineScope

/** Holds the scope that the reader's bookmark work runs in. */
class BookmarkUseCaseHelper(val scope: CoroutineScope)
