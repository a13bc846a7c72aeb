// Stand-in for the Readium toolkit's ContentResolverError (not served): why a content URI could
// not be read.
package org.readium.r2.shared.util.content

import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError

sealed class ContentResolverError(override val message: String, override val cause: Error?) : Error {
    class FileNotFound(cause: Error? = null) : ContentResolverError("File not found.", cause) {
        constructor(exception: Exception) : this(ThrowableError(exception))
    }

    class NotAvailable(cause: Error? = null) : ContentResolverError("Content provider recently crashed.", cause)

    class IO(cause: Error) : ContentResolverError("An IO error occurred.", cause) {
        constructor(exception: Exception) : this(ThrowableError(exception))
    }
}
