/*
 * Finds a fragment manager for the owner and shows or dismisses VipDialogs in it by tag. For an
 * activity it uses the support manager, for a fragment the child manager, and any other owner
 * throws. show dismisses a VipDialog already under the tag, then builds a new one and runs the
 * caller's configuration on it before adding it. The remaining functions forward to show, dismiss
 * or a common dialog helper.
 */
package com.solviria.app.core.uicommon.dialog.vipdialog.source

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import dialog.showCommonDialog

/** Shows and dismisses [VipDialog]s by tag, from an activity or a fragment. */
object DialogUtils {
    /** A dialog already shown under [tag] is replaced. */
    fun show(owner: LifecycleOwner, tag: String, configure: VipDialog.() -> Unit): VipDialog {
        val manager = fragmentManager(owner)
        (manager.findFragmentByTag(tag) as? VipDialog)?.dismissAllowingStateLoss()
        // configure runs before the dialog is attached, so its settings sit in fields that
        // onCreateView, onViewCreated and onStart read later.
        val dialog = VipDialog().apply(configure)
        // showNow throws once the manager's state is saved, so that case commits the add allowing
        // state loss; otherwise showNow adds the fragment before returning.
        if (manager.isStateSaved) manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss() else dialog.showNow(manager, tag)
        return dialog
    }

    fun dismissDialog(owner: LifecycleOwner, tag: String) = dismiss(owner, tag)

    fun dismiss(owner: LifecycleOwner, tag: String) {
        (fragmentManager(owner).findFragmentByTag(tag) as? VipDialog)?.dismissAllowingStateLoss()
    }

    fun showVipDialog(owner: LifecycleOwner, tag: String, configure: VipDialog.() -> Unit): VipDialog =
        show(owner, tag, configure)

    /**
     * A fragment's child manager ties the dialog to that fragment rather than to its activity.
     */
    private fun fragmentManager(owner: LifecycleOwner): FragmentManager = when (owner) {
        is FragmentActivity -> owner.supportFragmentManager
        is Fragment -> owner.childFragmentManager
        else -> throw IllegalArgumentException("No fragment manager for $owner")
    }

    /** A membership notice: [message] with an OK button. */
    fun showVipMessageDialog(activity: androidx.fragment.app.FragmentActivity, message: dialog.TextValue) {
        // The message section gets [message] as its text, and no negative button is passed.
        activity.showCommonDialog(activity, dialog.DialogParams.Description(section = dialog.DialogSection.message().copy(text = message), negativeButton = null))
    }
}
