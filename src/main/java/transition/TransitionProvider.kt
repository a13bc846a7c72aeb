package transition

import navigation.FragmentTransition

/** The fragment transitions the pages use. */
sealed class TransitionProvider {
    abstract fun get(): FragmentTransition

    /** A fade in and out, both ways. */
    object Default : TransitionProvider() {
        override fun get() = FragmentTransition(
            enter = android.R.anim.fade_in,
            exit = android.R.anim.fade_out,
            popEnter = android.R.anim.fade_in,
            popExit = android.R.anim.fade_out,
        )
    }
}
