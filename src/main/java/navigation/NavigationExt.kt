package navigation

import android.content.Context
import com.solviria.app.core.base.activity.BaseActivity
import uistate.IntentLauncher

/** Starts the page this request names. */
fun NavigationRequest.launch(context: Context) = IntentLauncher.launch(this, context)

/** Applies [state] to the activity's fragment container, e.g. [SearchState.CancelState] to go back. */
fun BaseActivity<*>.navigateBack(state: SearchState) = navigateFragment(state)
