package com.solviria.app.reader.domain

import org.readium.r2.shared.util.Error

/** A failure of the reader's own rules (not of the toolkit), with its message and cause. */
open class ReaderDomainError(override val message: String, override val cause: Error? = null) : Error
