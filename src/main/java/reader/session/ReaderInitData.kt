package reader.session

import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.preference.PreferencesEditor
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource

/** What the reader screen opens with: the publication and the reader it needs. */
sealed class ReaderInitData {
    abstract val publication: Publication

    /** [publication], as the reader page calls it. */
    fun publication(): Publication = publication

    /** The publication's manifest (its metadata: title, language, ...). */
    val manifest: Manifest get() = publication.manifest
}

/** An EPUB publication, shown by the EPUB reader, with its kept preferences. */
class EpubReaderInit(
    publication: Publication, initialLocation: Locator?, ttsInitData: TtsInitData?,
    val preferencesManager: PreferencesEditor<EpubPreferences>,
) : BaseReaderInit(publication, initialLocation, ttsInitData)

/** A PDF publication, shown by the PDF reader, with its kept preferences. */
class NovelPublication(
    publication: Publication, initialLocation: Locator?, ttsInitData: TtsInitData?,
    val preferencesManager: PreferencesEditor<PdfiumPreferences>,
) : BaseReaderInit(publication, initialLocation, ttsInitData)

/** A book laid out by the native text engine. */
class NativeInitData(
    publication: Publication,
    val format: BookFormat,
    initialLocation: Locator?,
    ttsInitData: TtsInitData? = null,
) : BaseReaderInit(publication, initialLocation, ttsInitData)

/** Nothing opened: an empty publication, so callers never see null. */
class EmptyReaderInitData : ReaderInitData() {
    override val publication: Publication = Publication(
        Manifest(Metadata()),
        object : Container {
            override val entries: Set<Url> = emptySet()
            override fun get(url: Url): Resource? = null
        },
    )
}
