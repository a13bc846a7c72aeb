/*
 * Exposes the domain manager's TTS cooldown, in seconds, as a zero-argument function that is
 * re-read on each call.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.manager.DomainManager

internal class TtsCooldownSecondsProvider(
    private val domainManager: DomainManager
) : Function0<Long> {
    override fun invoke(): Long {
        return domainManager.getTtsCooldownSeconds()
    }
}
