package navigation

import androidx.fragment.app.FragmentActivity

/** Applies [state] to the fragment container [containerId] of [activity]. */
fun showFragment(activity: FragmentActivity, state: SearchState, containerId: Int) {
    val manager = activity.supportFragmentManager
    when (state) {
        is SearchState.FragmentState -> {
            val transaction = manager.beginTransaction()
            state.options?.let { transaction.setCustomAnimations(it.enter, it.exit, it.popEnter, it.popExit) }
            transaction.replace(containerId, state.fragment)
                .addToBackStack(state.fragment.javaClass.name)
                .commitAllowingStateLoss()
        }
        // Back to the fragment shown before; with none left the page closes.
        SearchState.CancelState ->
            if (manager.backStackEntryCount > 1) manager.popBackStack() else activity.finish()
    }
}
