package com.solviria.mid.elk.model

/** The fields every event carries: time, app, device, system, user and language. */
class EventCommonData(
    @get:JvmName("getLogTime") val ts: Long,
    @get:JvmName("getUserAgent") val ua: UserAgent,
    val device: Device,
    val os: OS,
    @get:JvmName("getDeviceId") val dvcId: String,
    val userId: String,
    val userType: Int,
    val lang: String,
) {
    data class UserAgent(val appName: String, val appVersion: String)

    data class Device(val brand: String, val model: String)

    data class OS(val name: String, val version: String)
}

/** One event: its type, values and, when asked for, the network it was sent on. */
data class EventData(val eventType: String, val eventValue: Map<String, Any>, val netInfo: String?)

data class EventReport(val common: EventCommonData, val event: EventData)

/** An event as the stat service takes it. */
data class EventReportDTO(
    val logTime: Long,
    val userAgent: EventCommonData.UserAgent,
    val device: EventCommonData.Device,
    val os: EventCommonData.OS,
    val userId: String,
    val deviceId: String,
    val userType: Int,
    val lang: String,
    val eventType: String,
    val eventValue: Map<String, Any>,
    val netInfo: String?,
)

/** A batch of events as one JSON array. */
data class EventReportJsonData(val eventDataArrayJson: String)
