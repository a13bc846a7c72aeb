package com.solviria.app.core.base.viewmodel

import android.content.Context
import android.os.Looper
import androidx.annotation.StringRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solviria.app.core.base.app.BaseApp
import dialog.DialogAction
import navigation.NavigationRequest
import navigation.SearchState
import uistate.DialogUiState
import uistate.DismissDialogState
import uistate.ToastMessage

/**
 * ViewModel 基类：把加载框、提示、弹窗、跳转、结束、Fragment 切换与重建请求交给页面
 * (BaseVMActivity 通过 [observe] 接收)，并作为页面的生命周期观察者。
 */
abstract class BaseViewModel : ViewModel(), DefaultLifecycleObserver {

    /** Runtime class name, so each subclass logs under its own name. */
    val logTag: String by lazy { this::class.java.simpleName }

    private val loadingEvent = MutableLiveData<Event<DialogAction>>()
    private val messageEvent = MutableLiveData<Event<ToastMessage>>()
    private val dialogEvent = MutableLiveData<Event<DialogUiState>>()
    private val navigationEvent = MutableLiveData<Event<NavigationRequest>>()
    private val finishEvent = MutableLiveData<Event<Unit>>()
    private val fragmentEvent = MutableLiveData<Event<SearchState>>()
    private val recreateEvent = MutableLiveData<Event<Unit>>()

    fun observe(
        owner: LifecycleOwner,
        loadingObserver: (DialogAction) -> Unit,
        messageObserver: (ToastMessage) -> Unit,
        dialogObserver: (DialogUiState) -> Unit,
        navigationObserver: (NavigationRequest) -> Unit,
        finishObserver: () -> Unit,
        navigateFragmentObserver: (SearchState) -> Unit,
        recreateObserver: () -> Unit,
    ) {
        loadingEvent.observeEvents(owner, loadingObserver)
        messageEvent.observeEvents(owner, messageObserver)
        dialogEvent.observeEvents(owner, dialogObserver)
        navigationEvent.observeEvents(owner, navigationObserver)
        finishEvent.observeEvents(owner) { finishObserver() }
        fragmentEvent.observeEvents(owner, navigateFragmentObserver)
        recreateEvent.observeEvents(owner) { recreateObserver() }
    }

    /** True when the page's back press is taken by this view model. */
    open fun isBackInterceptEnabled(): Boolean = false

    fun getAppContext(): Context = BaseApp.getInstance()

    fun showLoading(cancelable: Boolean = true) {
        loadingEvent.send(DialogAction.ShowLoadingDialog(cancelable))
    }

    fun hideLoading() {
        loadingEvent.send(DialogAction.HideLoadingDialog)
    }

    fun showToast(msg: String) {
        messageEvent.send(ToastMessage.Text(msg))
    }

    fun showToast(@StringRes msg: Int) {
        showToast(getAppContext().getString(msg))
    }

    fun showDialog(dialogParams: DialogUiState) {
        dialogEvent.send(dialogParams)
    }

    fun dismissDialog(state: DismissDialogState = DismissDialogState()) {
        dialogEvent.send(state)
    }

    fun navigate(request: NavigationRequest) {
        navigationEvent.send(request)
    }

    fun navigateState(state: SearchState) {
        fragmentEvent.send(state)
    }

    fun finish() {
        finishEvent.send(Unit)
    }

    fun recreatePage() {
        recreateEvent.send(Unit)
    }

    /** Sets [value] only when it differs, so observers see changes alone. */
    protected fun <T> updateLiveDataValue(liveData: MutableLiveData<T>, value: T) {
        if (liveData.value != value) liveData.setOrPost(value)
    }

    private fun <T> MutableLiveData<Event<T>>.send(value: T) = setOrPost(Event(value))

    private fun <T> MutableLiveData<T>.setOrPost(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)
    }

    private fun <T> LiveData<Event<T>>.observeEvents(owner: LifecycleOwner, observer: (T) -> Unit) {
        observe(owner) { event -> event.take()?.let(observer) }
    }

    /** Delivered once: a page re-created after a configuration change does not replay it. */
    private class Event<T>(private val value: T) {
        private var taken = false

        fun take(): T? = if (taken) null else value.also { taken = true }
    }

    /** One row of the list [type] to bind again with [uiState]; [payload] asks for a partial rebind. */
    data class ItemUpdateEvent(val type: String, val uiState: Any?, val payload: Any? = null)

    /** Opens the page [request] names; the name some pages use for [navigate]. */
    fun navigateActivity(request: NavigationRequest) = navigate(request)
}

/** The list [BaseViewModel.ItemUpdateEvent.type] names, as the home page reads it. */
val BaseViewModel.ItemUpdateEvent.key: String get() = type

/** The partial-rebind payload when it is a tag, as the home page reads it. */
val BaseViewModel.ItemUpdateEvent.tag: String? get() = payload as? String
