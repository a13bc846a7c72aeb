/*
 * Abstracts where multi-role configuration is loaded from.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig

interface MultiRoleConfigProvider {
    /**
     * Suspends, and the outcome comes wrapped in Result.
     */
    suspend fun loadConfig(): Result<MultiRoleConfig>
}
