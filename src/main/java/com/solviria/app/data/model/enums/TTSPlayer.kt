package com.solviria.app.data.model.enums

/** Which player speaks remote TTS, as the server config names it. */
enum class TTSPlayer(val value: String) {
    MEDIA_PLAYER("media_player"),
    EXO_PLAYER("exo_player");

    companion object {
        /** Unknown or missing values give MEDIA_PLAYER. */
        fun fromValue(value: String?): TTSPlayer =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: MEDIA_PLAYER
    }
}
