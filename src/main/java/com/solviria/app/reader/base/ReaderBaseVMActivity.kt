/*
 * Base for reader activities with a binding and ViewModel; it swaps the inherited ViewModel
 * factory hook for the module-wide Reader factory, so subclasses only supply layout and types.
 */
package com.solviria.app.reader.base

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider

import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader

/**
 * 阅读器 ViewModel Activity 基类。
 * 使用 [Reader.createViewModelFactory] 创建 ViewModel 工厂。
 */
abstract class ReaderBaseVMActivity<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) : BaseVMActivity<VB, BM>(layoutId) {

    /**
     * The extra argument is handed to Reader unchanged, so Reader alone decides how it, or null,
     * shapes the ViewModels built.
     */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        Reader.createViewModelFactory(extra)
}
