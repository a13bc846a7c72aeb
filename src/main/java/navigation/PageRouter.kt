package navigation

import android.content.Context

/** Opens the page named by a route's page key, with the route's query parameters. */
interface PageRouter {
    fun navigate(context: Context, pageKey: String, params: Map<String, String?>)
}
