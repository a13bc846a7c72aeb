// Stands in for androidx.databinding's ViewDataBindingKtx (the data binding runtime is not served).
package androidx.databinding

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

object ViewDataBindingKtx {
    /** Observes a flow under localFieldId while the binding's lifecycle owner is started. */
    @JvmStatic
    fun updateStateFlowRegistration(viewDataBinding: ViewDataBinding, localFieldId: Int, observable: Flow<*>?): Boolean =
        viewDataBinding.updateRegistration(localFieldId, observable) {
            FlowRegistration(viewDataBinding, localFieldId, it as Flow<*>)
        }

    /**
     * This stub holds the binding strongly, where the library's flow listener reaches it through a
     * weak reference.
     */
    private class FlowRegistration(
        private val binding: ViewDataBinding,
        private val localFieldId: Int,
        private val flow: Flow<*>,
    ) : ViewDataBinding.Registration {
        private var job: Job? = null

        override fun getTarget(): Any = flow

        override fun setLifecycleOwner(owner: LifecycleOwner?) {
            unregister()
            owner ?: return
            job = owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    flow.collect { binding.handleFieldChange(localFieldId, flow, 0) }
                }
            }
        }

        override fun unregister() {
            job?.cancel()
            job = null
        }
    }
}
