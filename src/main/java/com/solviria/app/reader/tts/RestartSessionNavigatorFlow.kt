package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.readium.navigator.media.common.MediaNavigator

/**
 * Maps restart session updates to navigator handles.
 *
 * Parameters:
 * - [source]: Flow of restart sessions.
 *
 * Output/Behavior:
 * - Emits navigators when sessions are available; null otherwise.
 *
 * ---
 * Chinese
 *
 * 将重启会话的更新映射到导航器句柄。
 *
 * 参数:
 * - [source]: 重启会话数据流。
 *
 * 输出/行为:
 * - 会话可用时发射导航器；否则为 null。
 */
internal fun restartSessionNavigators(
    source: Flow<MediaService.Session?>
): Flow<MediaNavigator<*, *, *>?> {
    // A null session maps to a null navigator, so the loss of a session is passed on;
    // restartSessionFilter can drop these nulls.
    return source.map { session -> session?.navigator }
}
