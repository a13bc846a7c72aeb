package com.zenvivo.customSynthesize.library.chunk;

/** Outcome of a step to the next or previous text unit. */
public enum PacketNavigationResult {
    PLAYING,
    WAITING_NEXT_PACKET,
    WAITING_PREVIOUS_PACKET,
    NEED_NEXT_CONTENT,
    NEED_PREVIOUS_CONTENT,
    NO_ACTIVE_PACKET,
    ERROR
}
