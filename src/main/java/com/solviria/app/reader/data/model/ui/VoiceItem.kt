/*
 * Models the rows of a voice list, and each voice kind adapts a different source (an Android TTS
 * Voice, a RemoteVoice or a CloneVoice) to one shared set of fields. BaseVoiceItem derives id from
 * voiceId and the country name from locale, so each subclass supplies only its id, name, locale
 * and type, plus any optional extras such as an avatar or a preview.
 */
package com.solviria.app.reader.data.model.ui

import android.speech.tts.Voice
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.feature.valnetro.api.model.CloneVoice
import java.util.Locale

/**
 * 音色列表的条目：语言标签，或本地 / 远程 / 克隆音色。
 */
sealed class VoiceItem {
    abstract val id: String
    /**
     * Only RemoteVoiceItem overrides this, taking it from the server's recommend flag.
     */
    open val isTryFirst: Boolean = false
    abstract val voiceItemType: VoiceItemType

    // Heads one language's block; it is no voice, so its id is blank.
    data class LangLabelItem(val locale: Locale) : VoiceItem() {
        override val id: String get() = ""
        override val voiceItemType: VoiceItemType get() = VoiceItemType.LANG_LABEL
    }

    sealed class BaseVoiceItem : VoiceItem() {
        abstract val voiceId: String
        abstract val voiceName: String
        abstract val locale: Locale
        abstract override val voiceItemType: VoiceItemType
        open val remoteAvatarUrl: String? = null
        override val id: String get() = voiceId
        /**
         * Named in the device's default locale; empty when the locale has no country, as for the
         * tag "en".
         */
        val countryDisplay: String get() = locale.displayCountry
        /** The sample played when the voice is tried; none for a device voice. */
        open val remotePreviewUrl: String? = null
    }

    /**
     * The id comes in beside the Voice rather than being read from it.
     */
    data class LocalVoiceItem(val localVoice: Voice, override val voiceId: String) : BaseVoiceItem() {
        override val voiceName: String get() = localVoice.name
        override val locale: Locale get() = localVoice.locale
        override val voiceItemType: VoiceItemType get() = VoiceItemType.LOCAL_VOICE_ITEM
    }

    data class RemoteVoiceItem(val remoteVoice: RemoteVoice) : BaseVoiceItem() {
        override val voiceId: String get() = remoteVoice.voiceId
        override val voiceName: String get() = remoteVoice.name
        override val locale: Locale get() = remoteVoice.getLocale()
        override val voiceItemType: VoiceItemType get() = VoiceItemType.REMOTE_VOICE_ITEM
        override val remoteAvatarUrl: String? get() = remoteVoice.avatar
        override val isTryFirst: Boolean get() = remoteVoice.isRecommend
        override val remotePreviewUrl: String? get() = remoteVoice.demoFile
    }

    data class CloneVoiceItem(val cloneVoice: CloneVoice) : BaseVoiceItem() {
        override val voiceId: String get() = cloneVoice.voiceId
        override val voiceName: String get() = cloneVoice.name
        /**
         * forLanguageTag does not throw on a malformed tag; it returns a locale with the
         * unreadable parts left out.
         */
        override val locale: Locale get() = Locale.forLanguageTag(cloneVoice.language)
        override val voiceItemType: VoiceItemType get() = VoiceItemType.CLONE_VOICE_ITEM
        /**
         * Previews with the first demo clip, and with no clips there is no preview.
         */
        override val remotePreviewUrl: String? get() = cloneVoice.demoAudioList.firstOrNull()?.url
    }
}
