package com.solviria.mid.commonbiz.reddot

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Red dots on entries the user hasn't opened yet, by path ("reader/bottom_menu/avatar"). */
object RedDotManager {
    private val seen = MutableStateFlow<Set<String>>(emptySet())

    /** The paths whose dot the user has seen (opened). */
    val seenPaths: StateFlow<Set<String>> = seen.asStateFlow()

    /** The entry at [path] was opened: its dot goes. */
    suspend fun refresh(path: String) {
        seen.update { it + path }
    }
}
