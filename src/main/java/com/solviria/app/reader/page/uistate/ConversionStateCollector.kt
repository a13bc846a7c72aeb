/*
 * Turns each ConversionUiState emitted by a conversion flow into updates on the
 * ReaderTopMenuStateManager's state holders: the convertState flags in uiState, the upload bar,
 * the menu and the bookmark message. States that are not visible are logged and otherwise ignored.
 * Working steps set isConverting to true. Done and most failures set it to false and then open the
 * result, show an error bar or call showFailure. The collector keeps originType, openConfig and
 * uri so the retry, close and open calls it makes reuse the same source.
 */
package com.solviria.app.reader.page.uistate

import android.net.Uri
import androidx.core.content.ContextCompat
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.FlowCollector
import nk.ConversionStep
import nk.ConversionUiState
import nk.FailReason
import logging.Logger
import pk.OriginType

/**
 * The three source values are only used to choose between Txt and Pdf behaviour and to be passed
 * on to the manager's open, retry, close and failure calls.
 */
internal class ConversionStateCollector(
    private val manager: ReaderTopMenuStateManager,
    private val originType: OriginType,
    private val openConfig: OpenConfig,
    private val uri: Uri
) : FlowCollector<ConversionUiState> {
    /**
     * Runs once per emitted state. All work happens inside manager.apply, so uiState, uploadState,
     * menuState, bookmarkState and context resolve to the manager's members.
     */
    override suspend fun emit(value: ConversionUiState) {
        manager.apply {
            Logger.log("ReaderTopMenuStateManager", "observeConversionState: conversionUiState=$value")
            // return@apply exits only the apply block, but nothing follows it, so emit also ends
            // with no state changed.
            if (!value.isVisible) return@apply
            val step = value.step

            // Every branch reads uiState.value and writes back a copy, so convertState fields
            // other than the ones named keep their current values.
            when (step) {
                ConversionStep.Waiting -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = true)
                    )
                    uploadState.value = ReaderBookUploadBar.UploadState.Success
                    // Txt shows a preparing message, and Pdf goes through uiMenu with WaitingParse
                    // and no detail or extra. Any other origin type only gets the converting flag
                    // and the upload Success state.
                    if (originType == OriginType.Txt) {
                        bookmarkState.value = bookmarkState.value.withMessage(
                            ContextCompat.getString(context, R.string.str_preparing_ai_layout),
                            true
                        )
                    } else if (originType == OriginType.Pdf) {
                        uiMenu(PdfConversionProcessingStatus.WaitingParse, null, null)
                    }
                }

                is ConversionStep.Processing -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = true)
                    )
                    // The settings entry is hidden for as long as processing steps arrive.
                    menuState.value = menuState.value.copy(showSetting = false)
                    // Only Txt sources show processing progress; step.percent fills the
                    // placeholder in the string resource.
                    if (originType == OriginType.Txt) {
                        bookmarkState.value = bookmarkState.value.withMessage(
                            String.format(
                                ContextCompat.getString(context, R.string.str_processing_ai_layout),
                                step.percent
                            ),
                            true
                        )
                    }
                }

                is ConversionStep.Converting -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = true)
                    )
                    menuState.value = menuState.value.copy(showSetting = false)
                    // The step's status, detail and extra go straight to uiMenu, the same path the
                    // Waiting branch uses for Pdf.
                    uiMenu(step.status, step.detail, step.extra)
                }

                is ConversionStep.Downloading -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = true)
                    )
                    // Download progress is shown only for Pdf sources; every other origin type
                    // just keeps the converting flag set.
                    if (originType == OriginType.Pdf) {
                        bookmarkState.value = bookmarkState.value.withMessage(
                            String.format(
                                ContextCompat.getString(context, R.string.str_pdf_convert_downloading),
                                step.percent
                            ),
                            true
                        )
                    }
                }

                is ConversionStep.Uploading -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = true)
                    )
                    // The upload bar shows the step's own progress and message, replacing the
                    // Success state set by Waiting.
                    uploadState.value = ReaderBookUploadBar.UploadState.Uploading(step.progress, step.message)
                }

                is ConversionStep.Failed -> {
                    // Cancelled, Timeout and NoNetwork change nothing at all, so isConverting
                    // stays at whatever the last step set.
                    when (step.reason) {
                        is FailReason.Cancelled,
                        is FailReason.Timeout,
                        is FailReason.NoNetwork -> Unit

                        is FailReason.Aborted -> {
                            uiState.value = uiState.value.copy(
                                convertState = uiState.value.convertState.copy(isConverting = false)
                            )
                            // Aborted shows no message. Instead, the upload bar's retry and close
                            // actions capture this collector's uri and openConfig.
                            uploadState.value = ReaderBookUploadBar.UploadState.Error(
                                onRetry = { convertFromRetry(originType, uri, openConfig) },
                                onClose = { hideConversion(uri, openConfig) }
                            )
                        }

                        is FailReason.Retryable -> {
                            // For Txt, the failure also turns off isAiLayoutEnabled; Pdf and other
                            // sources only clear isConverting. The flag passed to showFailure here
                            // is false.
                            val message = if (originType == OriginType.Txt) {
                                uiState.value = uiState.value.copy(
                                    convertState = uiState.value.convertState.copy(
                                        isConverting = false,
                                        isAiLayoutEnabled = false
                                    )
                                )
                                ContextCompat.getString(context, R.string.str_ai_layout_failed)
                            } else {
                                uiState.value = uiState.value.copy(
                                    convertState = uiState.value.convertState.copy(isConverting = false)
                                )
                                ContextCompat.getString(context, R.string.str_convert_failed)
                            }
                            // The bookmark message is hidden before showFailure runs, so a stale
                            // progress text does not stay visible.
                            bookmarkState.value = bookmarkState.value.copy(isVisible = false)
                            showFailure(message, false, openConfig, uri, originType)
                        }

                        is FailReason.Unsupported,
                        is FailReason.Quota,
                        is FailReason.Storage,
                        is FailReason.Server,
                        is FailReason.Unknown -> {
                            // The message text is chosen the same way as for Retryable, but
                            // isAiLayoutEnabled is left untouched and showFailure receives true.
                            val message = if (originType == OriginType.Txt) {
                                ContextCompat.getString(context, R.string.str_ai_layout_failed)
                            } else {
                                ContextCompat.getString(context, R.string.str_convert_failed)
                            }
                            uiState.value = uiState.value.copy(
                                convertState = uiState.value.convertState.copy(isConverting = false)
                            )
                            bookmarkState.value = bookmarkState.value.copy(isVisible = false)
                            showFailure(message, true, openConfig, uri, originType)
                        }

                        is FailReason.Illegal -> {
                            // Illegal turns off AI layout for every origin type, not just Txt, and
                            // uses its own message.
                            val message = ContextCompat.getString(context, R.string.str_ai_layout_illegal)
                            uiState.value = uiState.value.copy(
                                convertState = uiState.value.convertState.copy(
                                    isConverting = false,
                                    isAiLayoutEnabled = false
                                )
                            )
                            bookmarkState.value = bookmarkState.value.copy(isVisible = false)
                            showFailure(message, false, openConfig, uri, originType)
                        }
                    }
                }

                // The converting flag and bookmark message are cleared first. Then Txt opens the
                // AI layout, and every other origin type takes the PDF open path.
                ConversionStep.Done -> {
                    uiState.value = uiState.value.copy(
                        convertState = uiState.value.convertState.copy(isConverting = false)
                    )
                    bookmarkState.value = bookmarkState.value.copy(isVisible = false)
                    if (originType == OriginType.Txt) {
                        openAiLayout(uri, openConfig)
                    } else {
                        openPdf(uri, openConfig)
                    }
                }

                // Idle leaves all state as it is.
                ConversionStep.Idle -> Unit
            }
        }
    }
}
