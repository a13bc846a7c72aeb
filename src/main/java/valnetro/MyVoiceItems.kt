package valnetro

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState

/** What a "my voices" row needs from its host: the view model that shows dialogs, night mode, and a hook run when deleting is confirmed. */
data class MyVoiceItemParams(
    val baseViewModel: BaseViewModel,
    val isNight: Boolean,
    val onDeleteConfirmed: (CloneVoice) -> Unit,
)

/** The things a user can do to a cloned voice from its row. */
interface MyVoiceItemActions {
    /** Asks before deleting; deletes once the user confirms. */
    fun delete(cloneVoice: CloneVoice)

    /** Lets the user rename the voice. */
    fun rename(cloneVoice: CloneVoice)
}

/** What a row shows for one cloned voice, with its click handlers. */
data class MyVoiceItemUiState(
    val cloneVoice: CloneVoice,
    private val actions: MyVoiceItemActions,
) {
    val name: String get() = cloneVoice.name
    val isCloning: Boolean get() = cloneVoice.status == VoiceState.CLONING
    val isFailed: Boolean get() = cloneVoice.status == VoiceState.FAILED
    val isUsable: Boolean get() = cloneVoice.status == VoiceState.NORMAL

    fun onDeleteClick() = actions.delete(cloneVoice)
    fun onRenameClick() = actions.rename(cloneVoice)
}

/** Builds the rows' states over one set of actions. */
class ValneTroActions(private val actions: MyVoiceItemActions) {
    fun uiState(cloneVoice: CloneVoice): MyVoiceItemUiState = MyVoiceItemUiState(cloneVoice, actions)
}
