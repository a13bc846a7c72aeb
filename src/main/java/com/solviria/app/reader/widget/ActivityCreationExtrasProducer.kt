/*
 * Supplies view model creation extras, preferring the optional producer's result over the host
 * activity's defaults.
 */
package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val thisActivityViewModels: Fragment,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A null producer or a null result falls through to the activity.
        extrasProducer?.invoke()?.let { return it }
        return thisActivityViewModels.requireActivity().defaultViewModelCreationExtras
    }
}
