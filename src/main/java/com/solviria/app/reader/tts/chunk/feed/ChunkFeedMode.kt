package com.solviria.app.reader.tts.chunk.feed

/** How text is fed to the remote speech service: plain utterances, or SSML with roles. */
enum class ChunkFeedMode {
    PLAIN,
    SSML,
}
