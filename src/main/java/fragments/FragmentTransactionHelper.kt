package fragments

import androidx.annotation.AnimRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Fragment transactions the pages share. */
object FragmentTransactionHelper {

    /** Enter, exit, pop-enter and pop-exit animations of a transaction. */
    data class Animations(
        @AnimRes val enter: Int,
        @AnimRes val exit: Int,
        @AnimRes val popEnter: Int = 0,
        @AnimRes val popExit: Int = 0,
    )

    /** Puts [fragment] in place of whatever the container holds; committed even after state save. */
    fun replace(
        fragmentManager: FragmentManager,
        containerId: Int,
        fragment: Fragment,
        tag: String? = null,
        animations: Animations? = null,
    ) {
        val transaction = fragmentManager.beginTransaction()
        animations?.let { transaction.setCustomAnimations(it.enter, it.exit, it.popEnter, it.popExit) }
        transaction.replace(containerId, fragment, tag).commitAllowingStateLoss()
    }
}
