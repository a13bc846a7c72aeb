/*
 * Base fragment that inflates its layout into a data binding and builds its view model from the
 * class's own second type argument. It sends the view model's loading, message, dialog,
 * navigation, finish, fragment and recreate events to a BaseActivity host. onCreateView sets the
 * binding. onViewCreated then sets the view model, binds it, runs initViews and then
 * observeViewModel, and registers the view model on the fragment's lifecycle until onDestroy.
 */
package com.solviria.app.core.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

/**
 * ViewModel 版本的 Fragment 基类，与 BaseVMActivity 对应：布局的 binding、ViewModel，
 * ViewModel 的提示、弹窗与跳转交给宿主 BaseActivity 处理。
 */
abstract class BaseVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    private val layoutId: Int = 0
) : Fragment() {

    /**
     * Set in onCreateView; reading it earlier throws.
     */
    protected lateinit var binding: VB
    /**
     * Set in onViewCreated before initViews and observeViewModel run, so both may read it.
     */
    protected lateinit var viewModel: BM

    protected val logTag: String by lazy { javaClass.simpleName }

    abstract fun initViews()

    open fun observeViewModel() {}

    /** 绑定 ViewModel 的 BR，返回 -1 时不绑定。 */
    open fun getBindingVariableId(): Int = -1

    /**
     * Passed to the factory; null unless a subclass supplies one.
     */
    protected open fun getViewModelExtra(): Any? = null

    /** Whose ViewModel this page binds: its own, or a host's that it shares. */
    protected open fun viewModelOwner(): androidx.lifecycle.ViewModelStoreOwner = this

    /**
     * Reads the app container, which BaseApp.onCreate creates, so this is called only after that.
     */
    protected open fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        BaseApp.getInstance().getAppContainer().createViewModelFactory(extra)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel class is the second type argument of the nearest parameterized superclass.
        var type = javaClass.genericSuperclass
        // Example: with MyPage : MyBase and MyBase : BaseVMFragment<MyBinding, MyVM>, MyPage's
        // superclass MyBase is a plain Class, so the loop steps up once and reads MyVM.
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        val vmClass = type.actualTypeArguments[1] as Class<BM>
        // With a shared owner such as the activity, pages asking for the same class get one
        // instance.
        viewModel = ViewModelProvider(viewModelOwner(), createViewModelFactory(getViewModelExtra()))[vmClass]
        // Uses the view's lifecycle, so binding observers stop when the view is destroyed even if
        // the fragment lives on.
        binding.lifecycleOwner = viewLifecycleOwner
        getBindingVariableId().takeIf { it != -1 }?.let { binding.setVariable(it, viewModel) }
        (activity as? BaseActivity<*>)?.let { host ->
            viewModel.observe(
                owner = viewLifecycleOwner,
                loadingObserver = host::handleLoadingState,
                messageObserver = host::handleToastMessage,
                dialogObserver = host::handleDialogState,
                navigationObserver = host::navigateActivity,
                finishObserver = host::finish,
                navigateFragmentObserver = host::navigateFragment,
                recreateObserver = host::recreate,
            )
        }
        // Runs after the host observers, so events sent from initViews still reach the host.
        initViews()
        observeViewModel()
        lifecycle.addObserver(viewModel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards a fragment destroyed before onViewCreated ever set viewModel.
        if (::viewModel.isInitialized) lifecycle.removeObserver(viewModel)
    }
}
