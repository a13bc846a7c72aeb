package com.solviria.app.reader.widget.voice

import android.content.Intent
import com.solviria.app.reader.page.language.LanguageSelectActivity
import theme.ColorMode

/**
 * The locale is null when ttsViewModel is absent; only BlackMode counts as night mode.
 */
private suspend fun launchLanguageSelect(window: VoiceSelectPopupWindow) {
    val nightMode = window.getReaderViewModel().getColorMode() == ColorMode.BlackMode
    val ctx = window.context
    val locale = window.getReaderViewModel().ttsViewModel?.availableLocales?.value
    val intent: Intent = LanguageSelectActivity.createIntent(ctx, locale, nightMode)
    window.languageResultLauncher.launch(intent)
}
