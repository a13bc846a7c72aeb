package elk.common

import com.solviria.mid.elk.model.EventCommonData

/**
 * 静态字段
 */
data class CommonStaticData(
    val userAgent: EventCommonData.UserAgent,
    val device: EventCommonData.Device,
    val os: EventCommonData.OS,
    val lang: String
)
