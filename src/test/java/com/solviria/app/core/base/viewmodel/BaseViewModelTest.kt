/*
 * Exercises BaseViewModel's one-shot page events and its change-only LiveData setter.
 * PageViewModel counts every value its LiveData delivers through a forever observer. Page is a
 * LifecycleOwner held at RESUMED, so observers fire at once. The observe helper routes every event
 * channel into one list, so order and count can be checked together. A second Page attached later
 * must receive nothing, which shows that events are consumed rather than replayed.
 */
package com.solviria.app.core.base.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import dialog.DialogAction
import navigation.NavigationRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uistate.DismissDialogState
import uistate.ToastMessage

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {

    /**
     * Observes forever from init, so sets counts every value actually delivered, starting with the
     * first.
     */
    private class PageViewModel : BaseViewModel() {
        val enabled = MutableLiveData<Boolean>()
        var sets = 0

        init {
            enabled.observeForever { sets++ }
        }

        fun update(value: Boolean) = updateLiveDataValue(enabled, value)
    }

    private class Page : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, and the state starts at RESUMED so LiveData
         * treats the page as active and delivers immediately.
         */
        val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
        val seen = mutableListOf<Any>()
    }

    /**
     * Finish and recreate carry no payload, so they are recorded as fixed strings that stay
     * distinguishable in the list.
     */
    private fun PageViewModel.observe(page: Page) = observe(
        page,
        loadingObserver = { page.seen += it },
        messageObserver = { page.seen += it },
        dialogObserver = { page.seen += it },
        navigationObserver = { page.seen += it },
        finishObserver = { page.seen += "finish" },
        navigateFragmentObserver = { page.seen += it },
        recreateObserver = { page.seen += "recreate" },
    )

    @Test
    fun eachRequestReachesThePageOnceAndIsNotReplayedToANewPage() {
        val viewModel = PageViewModel()
        val first = Page()
        viewModel.observe(first)
        val request = NavigationRequest(Any::class.java)
        viewModel.showLoading()
        viewModel.showToast("saved")
        viewModel.dismissDialog()
        viewModel.navigate(request)
        viewModel.finish()
        // The expected order mirrors the calls: loading, toast, dismiss, navigation request,
        // finish.
        assertEquals(
            listOf(DialogAction.ShowLoadingDialog(true), ToastMessage.Text("saved"), DismissDialogState(), request, "finish"),
            first.seen,
        )
        // A page re-created after a configuration change observes the same view model.
        val second = Page()
        viewModel.observe(second)
        assertEquals(emptyList<Any>(), second.seen)
    }

    @Test
    fun liveDataIsSetOnlyWhenTheValueChanges() {
        val viewModel = PageViewModel()
        viewModel.update(true)
        viewModel.update(true)
        viewModel.update(false)
        // Setting true, true, false yields 2 deliveries, because the second true equals the
        // current value and is skipped.
        assertEquals(2, viewModel.sets)
    }
}
