/*
 * Hands the multi-role module a clock that reads server time from the repository.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.time.IServerTimeRepository

fun multiRoleServerTimeMillis(serverTimeRepository: IServerTimeRepository): () -> Long =
    serverTimeRepository::currentServerTimeMillis
