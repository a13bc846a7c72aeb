/*
 * Suspends while feeding the user repository's login types into LoginTypeFlowCollector.
 */
package com.solviria.app.di

/** 监听登录类型变化, 执行登录后处理. */
suspend fun collectLoginTypes(container: AppContainer) {
    container.userRepository.loginTypeFlow
        .collect(LoginTypeFlowCollector(container))
}
