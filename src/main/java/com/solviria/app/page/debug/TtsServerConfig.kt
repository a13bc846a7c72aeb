package com.solviria.app.page.debug

/** Which speech server the debug page points read-aloud at: the built-in one or a custom host. */
enum class TtsServerConfig(val displayName: String) {
    DEFAULT("Default"),
    CUSTOM("Custom"),
}
