package reader.session

import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.o_2
import org.readium.adapter.txtlegado.navigator.y_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** Holds everything needed to use the TXT reader */
class TxtReaderInit(
  publication: Publication, initialLocation: Locator?,
  val preferencesManager: PreferencesEditor<LegadoTxtPreferences>,
  val navigatorFactory: org.readium.r2.navigator.txt.f_2<y_2, LegadoTxtPreferences, o_2>,
  ttsInitData: TtsInitData?,
  private val mediaService: MediaServiceFacade?,
) : BaseReaderInit(publication, initialLocation, ttsInitData)
