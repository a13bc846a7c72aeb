/*
 * Supplies current wall-clock milliseconds as a callable function value.
 */
package com.solviria.app.reader.data.multirole.repository

internal object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
