package com.solviria.app.core.network.sse

fun SseState.isSearching(): Boolean =
    this == SseState.Connecting || this == SseState.Streaming || this == SseState.Receiving

fun SseState.isFailed(): Boolean = this is SseState.Failed

/**
 * The request went through and its stream is still open, without failure. The advanced search (the
 * one caller) takes a match while this holds and decides "no books" or "no match" only once it ends.
 */
fun SseState.isSucceeded(): Boolean = isSearching()
