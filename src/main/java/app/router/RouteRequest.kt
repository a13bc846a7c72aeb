package app.router

import android.os.Bundle
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource

/**
 * 路由请求
 */
data class RouteRequest(
    /**
     * 路由目标标识（页面标识/动作标识）
     */
    val url: String,
    val source: RouteSource,
    val extras: Bundle? = null,
    val callback: ((RouteResult) -> Unit)? = null
)
