package com.solviria.app.page.debug

import environment.ConfigRegistry

/** Which speech server the debug page points read-aloud at: the region's, a named one or a custom host. */
enum class TtsServerConfig(val displayName: String) {
    NONE("Default"),
    WULANCHABU("Wulanchabu"),
    AUDIO("Audio"),
    CUSTOM("Custom");

    /** A named server's host; here the configured speech service. Null for the others. */
    val host: String? get() = if (this == WULANCHABU || this == AUDIO) ConfigRegistry.getConfig().ttsHost else null

    val port: Int? get() = if (this == WULANCHABU || this == AUDIO) ConfigRegistry.getConfig().ttsPort else null

    companion object {
        /** The config stored under [name]; NONE when unset or unknown. */
        fun from(name: String?): TtsServerConfig = entries.firstOrNull { it.name == name } ?: NONE
    }
}
