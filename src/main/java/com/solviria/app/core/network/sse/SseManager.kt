package com.solviria.app.core.network.sse

/** The app's server-sent-event connections, shared by the AI conversation. */
class SseManager
