package reader.session

import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings

/**
 * Class holding everything needed for TTS mode
 *
 * @param mediaServiceFacade Media service facade interface
 * @param androidTtsNavigatorFactory Factory for TtsNavigator instances with Android engine
 * @param remoteTtsNavigatorFactory Factory for TtsNavigator instances with remote engine
 * @param preferencesManager Manager for TTS preferences
 * @param title Publication title
 * @param bookId Book ID
 */
class TtsInitData(
    val mediaServiceFacade: MediaServiceFacade,
    val androidTtsNavigatorFactory: TtsNavigatorFactory<
            AndroidTtsSettings,
            AndroidTtsPreferences,
            AndroidTtsPreferencesEditor,
            AndroidTtsEngine.Error,
            AndroidTtsEngine.Voice,
            >,
    val remoteTtsNavigatorFactory: TtsNavigatorFactory<
            AndroidTtsSettings,
            AndroidTtsPreferences,
            AndroidTtsPreferencesEditor,
            RemoteTtsError,
            AndroidTtsEngine.Voice,
            >,
    val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    val title: String?,
    val bookId: String?,
)
