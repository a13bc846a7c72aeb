/*
 * Keeps the most recently set static and dynamic parts and merges them into one EventCommonData
 * per call, stamped with the current time; setStaticData must run first or building throws
 * IllegalStateException.
 */
package elk.common

import com.solviria.mid.elk.model.EventCommonData

/**
 * 负责生成 EventCommonData
 */
class EventCommonDataProvider {
    private var staticData: CommonStaticData? = null
    private var dynamicData: CommonDynamicData? = null

    fun setStaticData(data: CommonStaticData) {
        this.staticData = data
    }

    fun setDynamicData(data: CommonDynamicData) {
        this.dynamicData = data
    }

    fun buildCommonData(): EventCommonData {
        val static = staticData ?: error("CommonData not initialized")
        // Missing dynamic data yields empty device and user ids and user type -1 instead of
        // failing.
        val dynamic = dynamicData ?: CommonDynamicData("", "", -1)
        return EventCommonData(
            ts = System.currentTimeMillis(),
            ua = static.userAgent,
            device = static.device,
            os = static.os,
            dvcId = dynamic.deviceId,
            userId = dynamic.userId,
            userType = dynamic.userType,
            lang = static.lang
        )
    }
}
