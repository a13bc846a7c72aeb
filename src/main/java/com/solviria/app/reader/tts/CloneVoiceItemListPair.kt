package com.solviria.app.reader.tts

import com.solviria.feature.valnetro.api.model.CloneVoice

/**
 * 合并克隆音色列表：取上一对中的第二个列表，与最新的列表组成新的一对。
 */
internal fun cloneVoiceItemListPair(
    listPair: Pair<List<CloneVoice>, List<CloneVoice>>,
    sendToAnchorCustomVoice: List<CloneVoice>,
): Pair<List<CloneVoice>, List<CloneVoice>> =
    listPair.let { (_, prev) -> prev to sendToAnchorCustomVoice }
