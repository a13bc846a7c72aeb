/*
 * Base for the reader page fragments. It holds the page binding, the ReaderViewModel shared with
 * the activity, and the navigator that each subclass supplies.
 */
package com.solviria.app.reader.page

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.reader.databinding.BaseReaderFragmentBinding
import com.solviria.app.reader.Reader
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator

/**
 * 阅读页 Fragment 基类：持有阅读页布局的 binding、与 Activity 共享的 [ReaderViewModel] 和导航器。
 */
abstract class BaseReaderFragment : Fragment() {

    val viewModel: ReaderViewModel by activityViewModels { Reader.createViewModelFactory() }

    /**
     * Inflated on first access, with this fragment as lifecycle owner, so the data-bound views
     * follow the view model.
     */
    val binding: BaseReaderFragmentBinding by lazy {
        BaseReaderFragmentBinding.inflate(layoutInflater).also {
            it.lifecycleOwner = this
            it.setViewModel(viewModel)
        }
    }

    abstract val navigator: Navigator

    fun viewModel(): ReaderViewModel = viewModel

    /** 返回 true 表示已处理返回键。 */
    open fun onBackPressed(): Boolean = false

    fun currentLocator(): Locator? = navigator.currentLocator.value
}
