package reader.session

import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferencesEditor
import org.readium.adapter.txtlegado.navigator.LegadoTxtSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** Holds everything needed to use the TXT reader */
class TxtReaderInit(
  publication: Publication, initialLocation: Locator?,
  val preferencesManager: PreferencesEditor<LegadoTxtPreferences>,
  val navigatorFactory: org.readium.r2.navigator.txt.TxtNavigatorFactory<LegadoTxtSettings, LegadoTxtPreferences, LegadoTxtPreferencesEditor>,
  ttsInitData: TtsInitData?,
  private val mediaService: MediaServiceFacade?,
) : BaseReaderInit(publication, initialLocation, ttsInitData)
