package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import telsaria.TelsaRiaData

/** A dialog fragment configured by calls: its layout, how its binding is filled, its callbacks. */
open class VipDialog : DialogFragment() {
    private var layoutRes = 0
    private var bindBlock: ((ViewDataBinding) -> Unit)? = null
    private var readyBlock: (() -> Unit)? = null
    private var dismissBlock: (() -> Unit)? = null
    private var title: String? = null
    private var showBlock: (() -> Unit)? = null
    private var gestureConfig: TelsaRiaData? = null
    private var navigationBarColor: Int? = null
    private var backgroundColor: Int? = null
    private var dimAmount: Float? = null
    private var windowBackgroundColor: Int? = null
    private var cancelOnTouchOutside = true

    fun setLayoutRes(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    /** [block] fills the layout's binding once the view exists; the layout must be a binding layout. */
    @Suppress("UNCHECKED_CAST")
    fun <B : ViewDataBinding> onBind(block: (B) -> Unit) {
        bindBlock = { block(it as B) }
    }

    fun onViewReady(block: () -> Unit) {
        readyBlock = block
    }

    fun onDismiss(block: () -> Unit): VipDialog {
        dismissBlock = block
        return this
    }

    fun updateCancelable(cancelable: Boolean) {
        isCancelable = cancelable
    }

    fun setTitle(title: String?) {
        this.title = title
        dialog?.setTitle(title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after a rotation or a restore: its layout and callbacks were set by calls and are gone, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (layoutRes == 0) null else inflater.inflate(layoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setTitle(title)
        bindBlock?.let { block -> block(DataBindingUtil.bind<ViewDataBinding>(view)!!) }
        backgroundColor?.let { view.setBackgroundColor(it) }
        gestureConfig?.takeIf { it.enabled }?.let { config ->
            val root = view.findViewById<View>(config.gestureRootViewResId) ?: view
            root.setOnTouchListener(telsaria.DialogDragDismissListener(this))
        }
        readyBlock?.invoke()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            navigationBarColor?.let { window.navigationBarColor = it }
            dimAmount?.let { window.setDimAmount(it) }
            windowBackgroundColor?.let { window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(it)) }
        }
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
        showBlock?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissBlock?.invoke()
    }

    private var cancelBlock: (() -> Unit)? = null

    /** Runs [block] when the dialog is cancelled (back press or a tap outside). */
    fun onCancelListener(block: () -> Unit) {
        cancelBlock = block
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelBlock?.invoke()
    }

    // The same settings under the names other callers use.
    fun setLayout(layoutRes: Int) = setLayoutRes(layoutRes)

    fun setContentLayout(layoutRes: Int) = setLayoutRes(layoutRes)

    fun <B : ViewDataBinding> onBindView(block: (B) -> Unit) = onBind(block)

    fun <B : ViewDataBinding> bindContent(block: (B) -> Unit): VipDialog {
        onBind(block)
        return this
    }

    fun onDismissListener(block: () -> Unit): VipDialog = onDismiss(block)

    /** [block] runs each time the dialog's window is shown (the window exists then). */
    fun onShow(block: () -> Unit) {
        showBlock = block
    }

    fun onShowListener(block: () -> Unit) = onShow(block)

    fun onWindowCreated(block: () -> Unit) = onShow(block)

    /** A view of the layout that can be dragged down to close the dialog. */
    fun setGestureConfig(config: TelsaRiaData) {
        gestureConfig = config
    }

    fun setTelsaRiaData(config: TelsaRiaData) = setGestureConfig(config)

    fun setTelsaRia(config: TelsaRiaData) = setGestureConfig(config)

    fun setNavigationBarColor(color: Int) {
        navigationBarColor = color
    }

    fun onWindowStarted(block: () -> Unit) = onShow(block)

    fun setOnWindowReady(block: () -> Unit) = onShow(block)

    fun doOnDismiss(block: () -> Unit) = onDismiss(block)

    fun setOnDismissListener(block: () -> Unit) = onDismiss(block)

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        view?.setBackgroundColor(color)
    }

    fun setPageBackgroundColor(color: Int) = setBackgroundColor(color)

    /** Whether a tap outside the dialog closes it. */
    fun setOutsideCancelable(cancelable: Boolean) = setCancelOnTouchOutside(cancelable)

    fun setDimAmount(amount: Float) {
        dimAmount = amount
    }

    fun setCancelOnBackPressed(cancelable: Boolean) = updateCancelable(cancelable)

    fun setCancelOnTouchOutside(cancel: Boolean) {
        cancelOnTouchOutside = cancel
        dialog?.setCanceledOnTouchOutside(cancel)
    }

    fun setCanceledOnTouchOutside(cancel: Boolean) = setCancelOnTouchOutside(cancel)

    /** Shows the dialog unless the manager's state is saved; false when it was not shown. */
    fun tryShow(manager: FragmentManager, tag: String): Boolean {
        if (manager.isStateSaved) return false
        show(manager, tag)
        return true
    }

    fun setWindowBackgroundColor(color: Int) {
        windowBackgroundColor = color
    }

    companion object {
        fun create(): VipDialog = VipDialog()
    }
}
