/*
 * Suspends until the reader module accessor finishes its init call.
 */
package com.solviria.app.di

import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor

suspend fun initReaderModuleAccessor(
    readerModuleAccessor: ReaderModuleAccessor,
) {
    readerModuleAccessor.init()
}
