// Stand-in for the Readium toolkit's WarningLogger (not served).
package org.readium.r2.shared.util.logging

fun interface WarningLogger {
    fun log(warning: String)
}
