package qg

import android.content.Context
import navigation.NavigationRequest
import uistate.IntentLauncher

/** Opens the page this request names. */
fun NavigationRequest.start(context: Context) = IntentLauncher.launch(this, context)
