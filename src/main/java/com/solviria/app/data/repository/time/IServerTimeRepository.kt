package com.solviria.app.data.repository.time

/** The server's clock, as this device estimates it. */
interface IServerTimeRepository {
    fun currentServerTimeMillis(): Long
}
