// Stand-in for the Readium toolkit's flow extensions (not served): a state flow mapped in a scope.
package org.readium.r2.shared.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** This flow's values through [transform], as a state flow kept in [scope]. */
fun <T, R> StateFlow<T>.mapStateIn(scope: CoroutineScope, transform: (T) -> R): StateFlow<R> =
    map(transform).stateIn(scope, SharingStarted.Eagerly, transform(value))
