/*
 * Builds the clone-voice service from the injected dependencies and sends each public call either
 * to a repository or to a screen or dialog. The data sources and the repository are created
 * lazily, on first use, and then shared by the view model factory, the item action handler and the
 * flows returned to callers. One mutable flag records whether the clone-method dialog is open. It
 * is combined with the repository's loading flow, so callers see a single busy state that covers
 * both.
 */
package com.solviria.feature.valnetro.impl

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.app.BaseApp
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroDatabaseSource
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroLocalDataSource
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.ValneTroSampleSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroApiSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroRemoteDataSource
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepository
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepositoryApi
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowActivity
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoiceItemActionHandler
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesActivity
import com.solviria.mid.mediaprocessor.LiTrMediaProcessor
import valnetro.MyVoiceItemActions
import valnetro.MyVoiceItemParams
import valnetro.ValneTroService
import app.valnetro.analytics.ValneTroAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import ll.LocalCloneSource
import ll.LocalFileSource
import logging.Logger
import qg.start
import valnetro.ui.CloneMethodSelectDialog
import valnetro.ui.CloneVoiceLimitDialog
import eventbus.EventBus
import sl.ValneTroViewModelFactory

class ValneTroServiceImpl(
    private val deps: ValneTroServiceDependencies,
) : ValneTroService {
    /**
     * Created on first use. SupervisorJob keeps one failed child from cancelling its siblings, and
     * Dispatchers.IO runs the repository's background work.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Runs at construction, before any lazy member is touched, so the media processor is set up
     * before the repository can use it.
     */
    init {
        LiTrMediaProcessor.init(deps.appContext)
    }

    private val inValneTroFlowState = MutableStateFlow(false)
    /**
     * Emits true while the dialog flag or the repository's loading flow is true; for example, flag
     * false and loading true gives true. It starts eagerly with false. Reading it the first time
     * also creates the repository.
     */
    private val inValneTroFlow: StateFlow<Boolean> by lazy {
        inValneTroFlowState
            .combine(repository.observeLoading()) { inFlow, loading ->
                inFlow || loading
            }
            .stateIn(scope, SharingStarted.Eagerly, false)
    }

    private val localFileSource: LocalCloneSource by lazy {
        LocalFileSource(deps.coreDirManager)
    }

    private val apiSource: ValneTroRemoteDataSource by lazy {
        ValneTroApiSource(deps.retrofitClient)
    }

    private val databaseSource: ValneTroLocalDataSource by lazy {
        ValneTroDatabaseSource(deps.getCloneVoiceDao)
    }

    /**
     * Takes its context from BaseApp.instance rather than from deps.appContext, and shares this
     * class's IO scope. The deletion check and the web URL supplier are passed as functions, so
     * the repository evaluates them each time it calls them.
     */
    private val repository: ValneTroRepositoryApi by lazy {
        ValneTroRepository(
            context = BaseApp.instance,
            ioScope = scope,
            appDatabase = deps.databaseState,
            localClone = localFileSource,
            cloneSample = ValneTroSampleSource(BaseApp.instance),
            fileUploadBus = deps.fileUploadBus,
            api = apiSource,
            database = databaseSource,
            canDeleteVoice = deps.canDeleteVoice,
            webUrl = deps.getWebUrl,
        )
    }

    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        return ValneTroViewModelFactory(
            extra = extra,
            appContext = deps.appContext,
            repository = repository,
        )
    }

    /**
     * Calls the supplier on every read, so a changed limit is seen without rebuilding the service.
     */
    override val maxCloneVoiceCount: Int
        get() = deps.getMaxCloneVoice.invoke()

    override fun openMyVoices(context: Context) {
        Logger.log(TAG, "launchMyVoicesActivity")
        MyVoicesActivity.launcher().start(context)
    }

    override fun fetchCloneVoices() {
        Logger.log(TAG, "fetchCloneVoiceList")
        repository.fetchCloneVoices()
    }

    override fun createMyVoiceItemActions(params: MyVoiceItemParams): MyVoiceItemActions {
        Logger.log(TAG, "createMyVoiceItemActionDelegate")
        return MyVoiceItemActionHandler(
            context = deps.appContext,
            params = params,
            repository = repository,
        )
    }

    override fun showCloneMethodSelectDialog(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        params: ValneTroParams,
        onCloneVoiceLimit: (() -> Unit)?,
    ) {
        // Read once, so the capacity check and the limit dialog use the same number.
        val maxCount = maxCloneVoiceCount
        Logger.log(TAG, "showCloneMethodSelectDialog: maxCount=${maxCount}")
        if (repository.canCreateCloneVoice(maxCount)) {
            EventBus.get(ValneTroAnalytics::class.java).trackFileOrRecordShown()
            // Sets the flag only from the returned value, so the flag stays false when the dialog
            // is not shown. The trailing lambda clears the flag when the dialog closes.
            val shown = CloneMethodSelectDialog.showCloneMethodSelectDialog(
                lifecycleOwner = lifecycleOwner,
                context = context,
                params = params,
            ) {
                inValneTroFlowState.value = false
            }
            inValneTroFlowState.value = shown
        } else {
            // This branch never sets the flag to true. Its close callback only makes sure the flag
            // ends as false.
            CloneVoiceLimitDialog.showCloneVoiceLimitDialog(
                lifecycleOwner = lifecycleOwner,
                context = context,
                maxCount = maxCount,
            ) {
                inValneTroFlowState.value = false
            }
            // Called right after the limit dialog is shown, not when it closes.
            onCloneVoiceLimit?.invoke()
        }
    }

    override fun getCloneVoices(): StateFlow<List<CloneVoice>> {
        return repository.getCloneVoices()
    }

    /**
     * Returns the same combined flow on every call; the first call creates it, and the repository
     * with it.
     */
    override fun isInValneTroFlow(): StateFlow<Boolean> {
        return inValneTroFlow
    }

    override fun launchCloneFlow(context: Context, params: ValneTroParams) {
        Logger.log(TAG, "launchCloneFlow: params=${params}")
        ValneTroFlowActivity.launcher(params).start(context)
    }

    companion object {
        private const val TAG = "ValneTroServiceImpl"
    }
}
