/*
 * Supplies the reader with a clock function backed by the repository's server time.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.time.IServerTimeRepository

fun readerServerTimeMillis(serverTimeRepository: IServerTimeRepository): () -> Long =
    serverTimeRepository::currentServerTimeMillis
