package valnetro

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.multirole.CloneVoiceItemsFlow
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Voice cloning as the rest of the app reaches it (registered in ServiceLocator). */
interface ValneTroService : voice.VoiceCloneService {
    val maxCloneVoiceCount: Int

    fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory
    fun openMyVoices(context: Context)
    fun fetchCloneVoices()
    fun createMyVoiceItemActions(params: MyVoiceItemParams): MyVoiceItemActions

    /** Opens the method picker, or the limit dialog when the user has all the voices allowed. */
    fun showCloneMethodSelectDialog(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        params: ValneTroParams,
        onCloneVoiceLimit: (() -> Unit)?,
    )

    fun getCloneVoices(): StateFlow<List<CloneVoice>>
    fun isInValneTroFlow(): StateFlow<Boolean>
    fun launchCloneFlow(context: Context, params: ValneTroParams)

    // The names the callers use for the members above.
    /** Read-aloud does not start by itself while the user is cloning a voice. */
    val autoPlayBlocked: StateFlow<Boolean> get() = isInValneTroFlow()

    fun getVoices(): Flow<List<CloneVoice>> = getCloneVoices()

    /** The usable (NORMAL) cloned voices as list items. */
    fun cloneVoices(): Flow<List<VoiceItem.CloneVoiceItem>> = CloneVoiceItemsFlow(getCloneVoices())

    fun maxCount(): Int = maxCloneVoiceCount

    fun createActions(params: MyVoiceItemParams): MyVoiceItemActions = createMyVoiceItemActions(params)

    fun start(context: Context, params: ValneTroParams) = launchCloneFlow(context, params)

    fun open(lifecycleOwner: LifecycleOwner, context: Context, params: ValneTroParams, onCloneVoiceLimit: (() -> Unit)?) =
        showCloneMethodSelectDialog(lifecycleOwner, context, params, onCloneVoiceLimit)

    /** Loading ahead is fetching the user's cloned voices. */
    override fun prepare() = fetchCloneVoices()
}

/** [ValneTroService.isInValneTroFlow] as the callers that read it as a property name it. */
val ValneTroService.isInValneTroFlow: StateFlow<Boolean> get() = isInValneTroFlow()
