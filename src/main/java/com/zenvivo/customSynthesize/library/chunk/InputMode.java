package com.zenvivo.customSynthesize.library.chunk;

/** How a source's text is sent: plain text, or its SSML. */
public enum InputMode {
    PLAIN_TEXT,
    SSML
}
