package com.solviria.app.extensions

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.page.login.LoginActivity
import logging.Logger
import navigation.NavigationRequest

/**
 * Runs [block] for [funName] when a user (guest or member) is signed in; otherwise logs under
 * [logTag] and opens the login page instead.
 */
@Suppress("UNUSED_PARAMETER")
fun BaseViewModel.checkUserSessionAndLogin(
    logTag: String,
    funName: String,
    userRepository: IUserRepository,
    appConfigRepository: AppConfigRepository,
    block: () -> Unit,
) {
    if (userRepository.getLoginInfo().isLoggedIn()) {
        block()
    } else {
        Logger.w(logTag, "$funName: no user signed in, open login")
        navigate(NavigationRequest(LoginActivity::class.java))
    }
}

/** The same check under the names the home view model calls it by. */
fun BaseViewModel.withServerConfig(
    logTag: String, funName: String, userRepository: IUserRepository, appConfigRepository: AppConfigRepository, block: () -> Unit,
) = checkUserSessionAndLogin(logTag, funName, userRepository, appConfigRepository, block)

fun BaseViewModel.launchLogged(
    logTag: String, funName: String, userRepository: IUserRepository, appConfigRepository: AppConfigRepository, block: () -> Unit,
) = checkUserSessionAndLogin(logTag, funName, userRepository, appConfigRepository, block)

fun BaseViewModel.launchWithUserCheck(
    logTag: String, funName: String, userRepository: IUserRepository, appConfigRepository: AppConfigRepository, block: () -> Unit,
) = checkUserSessionAndLogin(logTag, funName, userRepository, appConfigRepository, block)
