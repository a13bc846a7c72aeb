package com.solviria.app.moduleaccessor.reader.communicator

import android.content.Context
import app.reader.repository.ColorModeApplier
import com.solviria.app.data.repository.config.AppConfigRepository
import kotlinx.coroutines.CoroutineScope

/** Applies the reader's colour mode through the app's config. */
class AppConfigCommunicator(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appConfigRepository: AppConfigRepository,
) : ColorModeApplier
