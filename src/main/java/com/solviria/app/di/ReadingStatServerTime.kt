/*
 * Gives reading statistics a lambda that returns server time millis from the repository.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.time.IServerTimeRepository

fun readingStatServerTimeMillis(serverTimeRepository: IServerTimeRepository): () -> Long =
    serverTimeRepository::currentServerTimeMillis
