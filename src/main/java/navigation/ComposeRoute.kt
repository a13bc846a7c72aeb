package navigation

import android.content.Context

/** A page to open; the accessor's name for [NavigationRequest]. */
typealias ComposeRoute = NavigationRequest

/** Opens [route] from [context]. */
fun launchRoute(route: ComposeRoute, context: Context) = route.launch(context)
