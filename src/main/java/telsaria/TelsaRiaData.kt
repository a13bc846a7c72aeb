/*
 * Holds settings with these defaults: disabled, root id -1, and no scrollable ids.
 */
package telsaria

data class TelsaRiaData(
    val enabled: Boolean = false,
    val gestureRootViewResId: Int = -1,
    val scrollableViewIdRes: List<Int> = emptyList()
)
