/*
 * Supplies the current wall-clock time in milliseconds each time it is invoked.
 */
package com.solviria.app.data.repository.book

import callback.Action

internal object CurrentTimeMillisAction : Action<Long> {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
