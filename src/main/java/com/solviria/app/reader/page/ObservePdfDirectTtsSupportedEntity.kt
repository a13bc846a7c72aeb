/*
 * Works out TTS support from a PDF OCR record, sends it to the view model, and then acts on the
 * record's sample status.
 */
package com.solviria.app.reader.page

import logging.Logger
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity

/**
 * 根据 PDF OCR 文档记录更新直读 TTS 的支持状态
 */
internal suspend fun observePdfDirectTtsSupportedEntity(
    model: ReaderViewModel,
    entity: PdfOcrDocumentEntity?,
) {
    val isPdfOcrEntity = model.isPdfOcrEntity(entity)
    // Support needs both TTS to be available and a record that the model accepts.
    val supportTts = model.isTtsAvailable() && isPdfOcrEntity
    val status = entity?.sampleStatus
    Logger.debug(
        tag = "ReaderViewModel",
        message = "observePdfDirectTtsSupported: update supportTts=$supportTts, pdfDirectTtsSupported=$isPdfOcrEntity, status=$status",
    )
    model.setTtsSupport(supportTts)
    // Status 3 runs the sync search and status 2 hides the UI. A null entity or any other status
    // only updates support.
    when (status) {
        3 -> {
            model.runSearchSync()
        }

        2 -> {
            model.setUiVisible(false)
            Logger.debug(
                tag = "ReaderViewModel",
                message = "observePdfDirectTtsSupported: sample supported, clear pending direct TTS request",
            )
        }
    }
}
