package reader.session

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Common data needed for using an R2 reader
 *
 * @param publication Publication to open
 */
sealed class BaseReaderInit(
    override val publication: Publication,
    val initialLocation: Locator?,
    val ttsInitData: TtsInitData?,
) : ReaderInitData()
