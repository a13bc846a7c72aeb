package app.uistate

/** Whether the home screen is resumed. */
data class HomeLifecycleState(val isStart: Boolean = false)
