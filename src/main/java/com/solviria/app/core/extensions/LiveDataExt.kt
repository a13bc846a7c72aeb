package com.solviria.app.core.extensions

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Sets the value on the main thread, posts it from any other. */
fun <T> MutableLiveData<T>.setValueSafely(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)
}

/** Sets the value unless it equals the current one. */
fun <T> MutableLiveData<T>.updateValue(value: T) {
    if (this.value != value) setValueSafely(value)
}

/** Takes [value] from a source flow, leaving observers alone when it is unchanged. */
fun <T> MutableLiveData<T>.syncFrom(value: T) = updateValue(value)

/** Collects [flow] while this owner lives. */
fun <T> LifecycleOwner.collect(flow: Flow<T>, action: suspend (T) -> Unit) {
    lifecycleScope.launch { flow.collect { action(it) } }
}
