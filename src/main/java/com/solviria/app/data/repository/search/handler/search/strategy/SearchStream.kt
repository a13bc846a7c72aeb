package com.solviria.app.data.repository.search.handler.search.strategy

import com.solviria.app.core.network.sse.SseState

/** What a running search reports: a decoded event, or a change of its connection state. */
sealed class SearchStream<E> {
    data class Event<E>(val event: E) : SearchStream<E>()

    data class State<E>(val state: SseState) : SearchStream<E>()
}
