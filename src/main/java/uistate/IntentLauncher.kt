package uistate

import android.app.Activity
import android.content.Context
import android.content.Intent
import navigation.NavigationRequest

/** Starts the activity a [NavigationRequest] names. */
object IntentLauncher {
    fun launch(request: NavigationRequest, context: Context) {
        val intent = Intent(context, request.targetActivity)
        request.destinationArgs?.let { intent.putExtras(it) }
        // Outside an activity the new page needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        if (context is Activity && (request.enterAnim != 0 || request.exitAnim != 0)) {
            @Suppress("DEPRECATION")
            context.overridePendingTransition(request.enterAnim, request.exitAnim)
        }
    }
}
