package uistate

/** Whether the app may post notifications and runs free of battery optimisation. */
data class PermissionState(
    val isNotificationGranted: Boolean,
    val isBatteryOptimizationGranted: Boolean,
)
