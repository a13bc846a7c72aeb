/*
 * Watches login state and, whenever an emitted value counts as logged in, logs it and runs the
 * accessor's navigation callback.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.enums.LoginType
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class LoginStateCollector(
    private val accessor: ReaderModuleAccessor
) : FlowCollector<LoginType> {
    override suspend fun emit(value: LoginType) {
        // 处理登录成功
        if (LoginType.isLoggedIn(value)) {
            Logger.d("ReaderModuleAccessor", "loginInfoFlow: user logged in")
            // Skipped when no callback is set.
            accessor.navigationCallback?.invoke()
        }
    }
}
