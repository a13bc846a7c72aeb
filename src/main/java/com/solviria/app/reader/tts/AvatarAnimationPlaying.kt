/*
 * Decides whether the avatar animates by combining the active selection with playback flags and
 * the avatar state.
 */
package com.solviria.app.reader.tts

import avatar.AvatarState
import selection.TtsSelection

/**
 * 判断头像动画是否应当播放。
 *
 * 选中方案时：多角色正在播放、正在播放的方案就是当前方案，或 [state] 处于运行状态，都会播放动画；
 * 选中单声线时：TTS 正在播放或 [state] 处于运行状态时播放；没有选择时不播放。
 */
internal fun shouldAnimateAvatar(
    state: AvatarState?,
    ttsIsPlaying: Boolean,
    playingPlanId: String?,
    multiRoleIsPlaying: Boolean,
    selection: TtsSelection,
): Boolean {
    // Both Playing and Preparing count as running, while null or any other state does not.
    val inRunningStatus = state == AvatarState.Playing || state == AvatarState.Preparing
    return when (selection) {
        is TtsSelection.Plan -> multiRoleIsPlaying || playingPlanId == selection.planId || inRunningStatus
        is TtsSelection.Voice -> ttsIsPlaying || inRunningStatus
        // With no selection, the playback flags and state are ignored.
        TtsSelection.None -> false
    }
}
