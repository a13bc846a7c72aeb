/*
 * Groups the errors that can stop a publication from opening under one sealed Error type with a
 * fixed message, and DomainFailure narrows its cause to ReaderDomainError.
 */
package com.solviria.app.reader

import com.solviria.app.reader.domain.ReaderDomainError
import org.readium.r2.shared.util.Error

sealed class OpenFailure(override val cause: Error) : Error {

    class WrappedFailure(cause: Error) : OpenFailure(cause)
    class SecondaryFailure(cause: Error) : OpenFailure(cause)
    class TertiaryFailure(cause: Error) : OpenFailure(cause)
    class DomainFailure(override val cause: ReaderDomainError) : OpenFailure(cause)

    override val message: String = "Could not open publication"
}
