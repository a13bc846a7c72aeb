/*
 * Hands the channel's flow to a FlowObserver that is added to the owner's lifecycle, and sends
 * events from sendScope. receiveAsFlow delivers each event to only one collector.
 */
package com.solviria.app.reader.utils

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 使用Channel实现的事件通道
 */
class EventChannel<T>(
    private val channel: Channel<T>,
    private val sendScope: CoroutineScope
) {

    fun observe(lifecycleOwner: LifecycleOwner, callback: suspend (T) -> Unit) {
        val observer = FlowObserver(
            lifecycleOwner = lifecycleOwner,
            flow = channel.receiveAsFlow(),
            callback = callback
        )
        lifecycleOwner.lifecycle.addObserver(observer)
    }

    /**
     * 发送事件
     */
    fun send(event: T) {
        // Launching here lets send be called without suspending.
        sendScope.launch {
            channel.send(event)
        }
    }
}
