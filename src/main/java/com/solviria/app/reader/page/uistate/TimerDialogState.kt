package com.solviria.app.reader.page.uistate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import util.holder.ConsumableHolder

/** Requests to open the sleep-timer dialog, from wherever the timer is driven. */
object TimerDialogState {
    private val mutableEvents = MutableLiveData<ConsumableHolder<Unit>>()

    val events: LiveData<ConsumableHolder<Unit>> = mutableEvents

    fun show() {
        mutableEvents.postValue(ConsumableHolder(Unit))
    }
}
