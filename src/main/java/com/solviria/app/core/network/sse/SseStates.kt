package com.solviria.app.core.network.sse

fun SseState.isSearching(): Boolean =
    this == SseState.Connecting || this == SseState.Streaming || this == SseState.Receiving

fun SseState.isFailed(): Boolean = this is SseState.Failed

fun SseState.isSucceeded(): Boolean = this == SseState.Completed || this == SseState.Done
