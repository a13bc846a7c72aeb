package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import java.util.Locale
import org.readium.r2.shared.publication.Locator

/** The remote voice's locale and language, as the voice panel groups voices by them. */
internal val RemoteVoice.locale: Locale get() = getLocale()
internal val RemoteVoice.onlyLang: String get() = getOnlyLang()

/** The voices of [locale]'s language; all of them when there is no locale. */
internal fun List<VoiceItem>.filterLocale(locale: Locale?): List<VoiceItem> =
    if (locale == null) this
    else filter { (it as? VoiceItem.BaseVoiceItem)?.locale?.language.equals(locale.language, ignoreCase = true) }

/** The clone voices the user has now, as the voice list last reported them. */
internal object CloneVoiceHandlers {
    private val voices = mutableListOf<VoiceItem.CloneVoiceItem>()

    val current: List<VoiceItem.CloneVoiceItem> get() = synchronized(voices) { voices.toList() }

    fun clear() = synchronized(voices) { voices.clear() }

    fun addAll(items: List<VoiceItem.CloneVoiceItem>) = synchronized(voices) { voices.addAll(items) }
}

/** The user's membership as read-aloud sees it. */
internal object RenderdUserStateTtsExtension {
    /** Whether the user has paid read-aloud (emotion or multi-role voices); no session means no. */
    suspend fun isProUserState(): Boolean {
        val session = Reader.getSession() ?: return false
        return (session.isMultiEmotionTtsValid(false) as? Result.Success)?.data == true ||
            (session.isMultiRoleTtsValid(false) as? Result.Success)?.data == true
    }
}

/**
 * [locator] with its href as the publication's reading order names it (leading "/" and fragment
 * aside), so a saved place from another reader maps onto this one's resources.
 */
internal fun TtsViewModel.normalizeResumeLocator(locator: Locator): Locator {
    val key = locator.href.toString().substringBefore('#').trimStart('/')
    val link = publication.readingOrder.firstOrNull { it.href.toString().substringBefore('#').trimStart('/') == key }
        ?: return locator
    return if (link.href == locator.href) locator else locator.copy(href = link.href)
}
