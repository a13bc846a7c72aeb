/*
 * Gives each kind of voice list item an integer code from 100 to 103.
 */
package com.solviria.app.reader.data.model.ui

/**
 * 音色 Item 类型常量定义。
 */
enum class VoiceItemType(val value: Int) {
    LANG_LABEL(100),
    LOCAL_VOICE_ITEM(101),
    REMOTE_VOICE_ITEM(102),
    CLONE_VOICE_ITEM(103);

    companion object {
        /**
         * Searches the entries in order and returns null when none has the given value, for
         * example 99.
         */
        fun fromValue(value: Int): VoiceItemType? = VoiceItemType.entries.find { it.value == value }
    }
}
