/*
 * Supplies the host activity's default view model factory, read again on each call.
 */
package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProducer(
    private val thisActivityViewModels: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws while the fragment is not attached.
        return thisActivityViewModels.requireActivity().defaultViewModelProviderFactory
    }
}
