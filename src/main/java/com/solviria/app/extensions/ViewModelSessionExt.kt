package com.solviria.app.extensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Runs [block] for a signed-in session: without one, a guest session is opened first (the
 * device's id); when that fails, or [block] throws, the failure is logged under [tag] and [action].
 */
fun ViewModel.launchSafely(
    tag: String,
    action: String,
    userRepository: IUserRepository,
    appConfigRepository: IAppConfigRepository,
    block: suspend () -> Unit,
): Job = viewModelScope.launch {
    try {
        if (!userRepository.getLoginInfo().isLoggedIn) {
            val login = userRepository.guestLogin(appConfigRepository.getOrGenerateUUID())
            if (login !is Result.Success) {
                Logger.w(tag, "$action: no session, guest login failed: $login")
                return@launch
            }
        }
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.e(tag, "$action failed", e)
    }
}
