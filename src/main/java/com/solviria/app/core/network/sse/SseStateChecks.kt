/*
 * Exposes the searching check as a plain function, for callers not using the extension.
 */
package com.solviria.app.core.network.sse

fun isSearching(state: SseState): Boolean = state.isSearching()
