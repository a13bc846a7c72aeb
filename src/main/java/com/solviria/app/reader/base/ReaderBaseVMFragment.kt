/*
 * Fragment counterpart of the reader activity base; it routes the inherited ViewModel factory hook
 * to the same Reader factory, so reader fragments and activities share one creation path.
 */
package com.solviria.app.reader.base

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider

import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader

/**
 * 阅读器 ViewModel Fragment 基类。
 * 使用 [Reader.createViewModelFactory] 创建 ViewModel 工厂。
 */
abstract class ReaderBaseVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) : BaseVMFragment<VB, BM>(layoutId) {

    /**
     * Mirrors the activity override: extra goes to Reader untouched, so both base classes build
     * ViewModels the same way for a given extra.
     */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        Reader.createViewModelFactory(extra)
}
