// Stand-in for the Readium toolkit's Uri-to-Url conversion (not served).
package org.readium.r2.shared.util

import android.net.Uri

/** The uri as a Readium URL; a bare path becomes a file: URL. */
fun Uri.toUrl(): Url? = if (scheme == null) Url("file://" + toString()) else Url(toString())
