/*
 * Exposes the domain manager's base URL as a zero-argument function that is re-read on each
 * invocation.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.manager.DomainManager

internal class BaseUrlProvider(
    private val domainManager: DomainManager
) : Function0<String> {
    override fun invoke(): String {
        return domainManager.getBaseUrl()
    }
}
