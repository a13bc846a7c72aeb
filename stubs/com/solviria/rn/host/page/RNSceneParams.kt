// Stand-in for the React Native host module's scene parameters: which RN scene to show, its props
// and how its window looks.
package com.solviria.rn.host.page

import android.os.Bundle

data class RNSceneParams(
    val scene: String,
    val props: Bundle = Bundle(),
    val isFullScreen: Boolean = true,
    val isTransparent: Boolean = false,
    val isDraggable: Boolean = true,
)
