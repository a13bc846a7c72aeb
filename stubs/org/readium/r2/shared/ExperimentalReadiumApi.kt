// Stand-in for the Readium toolkit's opt-in marker for its experimental API (not served).
package org.readium.r2.shared

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalReadiumApi
