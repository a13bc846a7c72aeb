// Stand-in for the Readium toolkit's Closeable (not served): something holding resources to release.
package org.readium.r2.shared.util

interface Closeable {
    fun close()
}
