package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import navigation.FragmentTransition

/** Fragment transactions the pages share. */
object FragmentTransactionHelper {

    /** Puts [fragment] in place of whatever the container holds; committed even after state save. */
    fun replace(
        fragmentManager: FragmentManager,
        containerId: Int,
        fragment: Fragment,
        tag: String? = null,
        animations: FragmentTransition? = null,
    ) {
        val transaction = fragmentManager.beginTransaction()
        animations?.let { transaction.setCustomAnimations(it.enter, it.exit, it.popEnter, it.popExit) }
        transaction.replace(containerId, fragment, tag).commitAllowingStateLoss()
    }
}
