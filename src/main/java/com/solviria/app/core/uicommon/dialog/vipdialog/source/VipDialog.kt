package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import telsaria.TelsaRiaData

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

    // The note screens' names for the calls above, and their window and background settings.
    private var startBlock: (() -> Unit)? = null
    private var backgroundColor: Int? = null
    private var cancelOnTouchOutside = true
    var telsaRia: TelsaRiaData? = null
        private set

    fun setContentLayout(layoutRes: Int) = setLayoutRes(layoutRes)

    fun <B : ViewDataBinding> onBindView(block: (B) -> Unit) = onBind(block)

    fun onWindowCreated(block: () -> Unit) = onViewReady(block)

    /** [block] runs each time the dialog starts, once its window is shown. */
    fun onWindowStarted(block: () -> Unit) {
        startBlock = block
    }

    fun setOnWindowReady(block: () -> Unit) = onWindowStarted(block)

    fun doOnDismiss(block: () -> Unit) = onDismiss(block)

    fun setOnDismissListener(block: () -> Unit) = onDismiss(block)

    /** The drag-to-dismiss gesture settings of the layout. */
    fun setTelsaRia(data: TelsaRiaData) {
        telsaRia = data
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        view?.setBackgroundColor(color)
    }

    fun setPageBackgroundColor(color: Int) = setBackgroundColor(color)

    fun setCancelOnBackPressed(cancelable: Boolean) = updateCancelable(cancelable)

    fun setCancelOnTouchOutside(cancel: Boolean) {
        cancelOnTouchOutside = cancel
        dialog?.setCanceledOnTouchOutside(cancel)
    }

    fun setCanceledOnTouchOutside(cancel: Boolean) = setCancelOnTouchOutside(cancel)

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
        backgroundColor?.let { view?.setBackgroundColor(it) }
        startBlock?.invoke()
    }
}
