package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/** A [BaseDialog] whose layout is a data-binding layout, held in [binding] while the view lives. */
abstract class BaseBindingDialog<B : ViewDataBinding> : BaseDialog() {
    private var _binding: B? = null

    protected val binding: B get() = requireBinding()

    /** The binding while the view lives, else null. */
    protected val mBinding: B? get() = _binding

    protected fun requireBinding(): B = _binding ?: error("${javaClass.simpleName}: binding used outside its view's life")

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val id = layoutId()
        if (id == 0) return null
        val created = DataBindingUtil.inflate<B>(inflater, id, container, false)
        _binding = created
        return created.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
