package navigation

import androidx.fragment.app.Fragment

/** A change of the fragment shown in a page's fragment container. */
sealed class SearchState {
    /** Shows [fragment]; [options] gives its transition, null for none. */
    data class FragmentState(
        val fragment: Fragment,
        val options: FragmentTransition? = null,
    ) : SearchState()

    /** Leaves the container's current fragment. */
    object CancelState : SearchState()
}

/** Animations of a fragment change (anim resources, 0 for none). */
data class FragmentTransition(
    val enter: Int = 0,
    val exit: Int = 0,
    val popEnter: Int = 0,
    val popExit: Int = 0,
)
