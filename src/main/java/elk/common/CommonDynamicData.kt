package elk.common

/**
 * 动态字段
 */
data class CommonDynamicData(
    val deviceId: String,
    val userId: String,
    val userType: Int,
)
