package com.solviria.app.reader.widget

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.reader.widget.voice.VoiceSelectionListener

/** A [MultiRoleDialogueVoiceAdapter] from the names the voice panel uses (named arguments only, hence the order). */
fun MultiRoleDialogueVoiceAdapter(
    lifecycleOwner: LifecycleOwner,
    items: List<MultiRoleVoiceItem>,
    stateProvider: VoiceSelectionListener?,
    onItemClick: (MultiRoleVoiceItem) -> Unit,
    onMoreClick: (MultiRoleVoiceItem, View) -> Unit,
): MultiRoleDialogueVoiceAdapter = MultiRoleDialogueVoiceAdapter(items, stateProvider, lifecycleOwner, onItemClick, onMoreClick)
