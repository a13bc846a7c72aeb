package com.solviria.app.reader.widget.note

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import eightbitlab.com.blurview.BlurView
import telsaria.TelsaRiaData

/**
 * A bottom dialog of the note screens over a blurred page: the subclass fills the binding from its
 * arguments and sets its click listeners.
 */
abstract class BaseNoteDialog<B : ViewDataBinding>(@LayoutRes private val layoutRes: Int) : DialogFragment() {

    protected lateinit var binding: B

    abstract fun getBlurView(): BlurView

    /** The drag-to-dismiss gesture: its root view and the views that scroll inside it. */
    abstract fun getBlurParams(): TelsaRiaData

    protected open fun bindArguments() {}

    protected open fun initClickListeners() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, layoutRes, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = requireActivity().window.decorView as ViewGroup
        getBlurView().setupWith(root).setBlurRadius(BLUR_RADIUS).setFrameClearDrawable(root.background)
        bindArguments()
        initClickListeners()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(getBlurParams().enabled)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private companion object {
        const val BLUR_RADIUS = 5f
    }
}
