package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem

/**
 * 拼装完整的音色列表，顺序为 systemVoiceList、cloneList、cpyCloneList。
 */
internal fun allVoiceList(
    cloneList: List<VoiceItem>,
    systemVoiceList: List<VoiceItem>,
    cpyCloneList: List<VoiceItem.CloneVoiceItem>,
): List<VoiceItem> = systemVoiceList + cloneList + cpyCloneList
