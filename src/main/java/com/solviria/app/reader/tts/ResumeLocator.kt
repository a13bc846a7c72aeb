package com.solviria.app.reader.tts

import org.readium.r2.shared.publication.Locator

/**
 * 把 locator 发送到 TtsViewModel 的 locator 通道。
 */
internal suspend fun resumeLocator(model: TtsViewModel, locator: Locator) {
    // send suspends the caller until the channel accepts the locator.
    model.locatorChannel.send(locator)
}
