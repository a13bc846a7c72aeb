package nk

import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage

/** A book's format conversion (AI layout for TXT, PDF to EPUB) as the reader shows it. */
data class ConversionUiState(val isVisible: Boolean, val step: ConversionStep)

sealed class ConversionStep {
    object Idle : ConversionStep()

    /** Sent off; waiting for the server to take it up. */
    object Waiting : ConversionStep()

    data class Uploading(val progress: Int, val message: ConversionUploadMessage) : ConversionStep()

    data class Processing(val percent: Int) : ConversionStep()

    data class Converting(val status: PdfConversionProcessingStatus, val detail: String?, val extra: Any?) : ConversionStep()

    data class Downloading(val percent: Int) : ConversionStep()

    data class Failed(val reason: FailReason) : ConversionStep()

    object Done : ConversionStep()
}

/** Why a conversion stopped. */
sealed class FailReason {
    object Cancelled : FailReason()
    object Timeout : FailReason()
    object NoNetwork : FailReason()

    /** Stopped part-way; it can be retried or dropped. */
    object Aborted : FailReason()
    object Retryable : FailReason()
    object Unsupported : FailReason()
    object Quota : FailReason()
    object Storage : FailReason()
    object Server : FailReason()
    object Unknown : FailReason()

    /** The content was refused. */
    object Illegal : FailReason()
}
