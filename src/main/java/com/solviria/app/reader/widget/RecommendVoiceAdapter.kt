package com.solviria.app.reader.widget

import androidx.lifecycle.LifecycleOwner
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectionListener

/** The voice panel's grid of recommended voices. */
class RecommendVoiceAdapter(
    stateProvider: VoiceSelectionListener?,
    lifecycleOwner: LifecycleOwner,
    listener: VoiceSelectPopupWindow.VoiceItemListener?,
    voices: List<VoiceItem>,
) : VoiceCardAdapter(R.layout.item_voice_data_recommend, stateProvider, lifecycleOwner, listener, voices)
