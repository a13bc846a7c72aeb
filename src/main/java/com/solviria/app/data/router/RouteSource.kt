/*
 * Where a routed request came from; handlers change behavior for WEB_JS_BRIDGE.
 */
package com.solviria.app.data.router

enum class RouteSource {
    EXTERNAL_SCHEME,
    WEB_JS_BRIDGE,
    BANNER_CLICK,
    HOME_POPUP,
}
