package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

/** A dialog fragment configured by calls: its layout, how its binding is filled, its callbacks. */
open class VipDialog : DialogFragment() {
    private var layoutRes = 0
    private var bindBlock: ((ViewDataBinding) -> Unit)? = null
    private var readyBlock: (() -> Unit)? = null
    private var dismissBlock: (() -> Unit)? = null
    private var title: String? = null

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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (layoutRes == 0) null else inflater.inflate(layoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setTitle(title)
        bindBlock?.let { block -> block(DataBindingUtil.bind<ViewDataBinding>(view)!!) }
        readyBlock?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissBlock?.invoke()
    }

    private var telsaRiaData: telsaria.TelsaRiaData? = null
    private var windowBackgroundColor: Int? = null

    /** With [data] enabled, dragging its gesture root view down closes the dialog. */
    fun setTelsaRiaData(data: telsaria.TelsaRiaData) {
        telsaRiaData = data
    }

    fun setWindowBackgroundColor(color: Int) {
        windowBackgroundColor = color
    }

    override fun onStart() {
        super.onStart()
        windowBackgroundColor?.let { dialog?.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(it)) }
        val data = telsaRiaData?.takeIf { it.enabled } ?: return
        view?.findViewById<View>(data.gestureRootViewResId)?.setOnTouchListener(telsaria.DialogDragDismissListener(this))
    }
}
