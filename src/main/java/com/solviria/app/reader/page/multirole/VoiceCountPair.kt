package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.model.ui.VoiceItem

/** 把音色列表与远程音色列表的项数组合为变更探测键. */
internal suspend fun voiceCountPair(
    voices: List<VoiceItem.BaseVoiceItem>,
    remoteVoices: List<VoiceItem.RemoteVoiceItem>,
): Pair<Int, Int> = voices.size to remoteVoices.size
