/*
 * One method carries the new email bind state; each of the others reports a single user action and
 * takes no argument.
 */
package account

import com.solviria.app.data.model.enums.EmailBindState

/** Account settings events on the event bus. */
interface AccountEvent {
    fun onEmailBindStateChanged(state: EmailBindState)
    fun onBindEmailClick()
    fun onCreateEmailPasswordClick()
    fun onChangeEmailPasswordClick()
    fun onDeactivateAccountClick()
    fun onDeleteConfirmDialogShow()
    fun onConfirmDeleteAccountClick()
    fun onLogoutClick()
}
