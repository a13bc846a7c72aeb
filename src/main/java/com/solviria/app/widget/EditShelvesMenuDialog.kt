/*
 * A bottom-anchored, full-width dialog whose data-bound content is wired to the shared
 * HomeViewModel, so its buttons act directly on the library's model. Callers can register a
 * dismiss action and a height listener before showing it. The height listener fires whenever the
 * content's laid-out height changes. The window drops its dimming and passes touches outside it to
 * what lies behind.
 */
package com.solviria.app.widget

import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.BookItemBinding
import com.solviria.app.R
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.page.home.HomeViewModel

/**
 * The shelf's bottom edit menu (share, pin, group, rename/info, cover, delete), bound to the
 * parent fragment's [HomeViewModel]. It does not dim or block the list behind it.
 */
class EditShelvesMenuDialog : BaseDialog() {
    private var onDismissAction: (() -> Unit)? = null
    private var onHeightChanged: ((Int) -> Unit)? = null

    fun setOnDismissAction(action: () -> Unit) { onDismissAction = action }

    fun setOnHeightChanged(action: (Int) -> Unit) { onHeightChanged = action }

    /**
     * True only when the fragment is attached, is the instance the manager holds under its tag,
     * and its dialog is on screen; a stale or replaced instance reports false.
     */
    fun isShowing(manager: FragmentManager): Boolean =
        isAdded && manager.findFragmentByTag(tag) === this && dialog?.isShowing == true

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        val binding = DataBindingUtil.inflate<BookItemBinding>(inflater, R.layout.dialog_shelves_edit_menu, container, false)
        // Lets observable data in the layout update while the dialog's lifecycle is active.
        binding.lifecycleOwner = this
        // The library's model: on home the home page's, on a group page the page's own (MyLibraryFragment.viewModelOwner).
        val owner = if (requireActivity() is com.solviria.app.page.home.HomeActivity) requireActivity() else requireParentFragment()
        binding.setViewModel(ViewModelProvider(owner)[HomeViewModel::class.java])
        return binding.root
    }

    override fun onViewCreated(view: View) {
        // Compares the old and new heights (bottom − top), so a move without a resize does not
        // fire: the first layout going from 0 to 320 reports 320.
        view.addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) onHeightChanged?.invoke(v.height)
        }
    }

    override fun setupDialogWindow() {
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Touches outside the dialog's window go to the window behind it, so the shelf list
            // stays usable while the menu is open.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal, after the base class has handled it.
        onDismissAction?.invoke()
    }
}
