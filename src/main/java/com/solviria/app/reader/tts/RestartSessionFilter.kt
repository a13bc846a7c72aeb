package com.solviria.app.reader.tts

import org.readium.navigator.media.common.MediaNavigator

/**
 * Predicate that filters the restart flow to available navigators.
 *
 * Parameters:
 * - [navigator]: Current navigator instance or null.
 *
 * Output/Behavior:
 * - Returns true when the navigator is non-null.
 *
 * ---
 * Chinese
 *
 * 过滤 restartSessionNavigators 的谓词检查。
 *
 * 参数:
 * - [navigator]: 当前 TTS 导航器实例或 null。
 *
 * 输出/行为:
 * - 导航器非空时返回 true。
 */
internal val restartSessionFilter: suspend (MediaNavigator<*, *, *>?) -> Boolean = { navigator ->
    navigator != null
}
