/*
 * Extends the base activity by making initData final. It creates the page's view model from the
 * second type argument of the subclass's generic superclass, through a factory from the app
 * container. It then optionally binds the model into the layout, forwards the model's loading,
 * toast, dialog, navigation, finish, fragment and recreate events to the base activity's handlers,
 * runs the subclass's own observers and attaches the model to the lifecycle. Back interception is
 * delegated to the model, and onDestroy detaches it.
 */
package com.solviria.app.core.base.activity

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType
import logging.log

/**
 * ViewModel 版本的 Activity 基类。
 *
 * 通过 [createViewModelFactory] 获取的 ViewModelProvider.Factory 来创建 ViewModel。
 * 容器通过 [BaseAppContainer.createViewModelFactory] 统一管理 Factory 创建逻辑。
 */
abstract class BaseVMActivity<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) : BaseActivity<VB>(layoutId) {

    /**
     * Assigned in initData; _viewModel gives a null-safe view for code that may run when onCreate
     * stopped early.
     */
    protected lateinit var viewModel: BM

    /**
     * 注册子类自定义的 ViewModel 观察者。
     */
    abstract fun observeViewModel()

    /**
     * 监听ViewModel数据
     */
    private fun observeUiState() {
        // Every event is observed with this activity as owner and routed to the matching base
        // activity handler.
        viewModel.observe(
            owner = this,
            loadingObserver = { handleLoadingState(it) },
            messageObserver = { handleToastMessage(it) },
            dialogObserver = { handleDialogState(it) },
            navigationObserver = {
                logTag.log("navigateActivity activityNavigation:$it")
                navigateActivity(it)
            },
            finishObserver = {
                logTag.log("finishActivity")
                finish()
            },
            navigateFragmentObserver = { navigateFragment(it) },
            recreateObserver = {
                logTag.log("recreate:entry")
                recreate()
            }
        )
    }

    open fun onViewModelBound(viewModel: BM) {}

    /**
     * Passed unchanged to createViewModelFactory; null by default.
     */
    protected open fun getViewModelExtra(): Any? {
        return null
    }

    protected open fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        return BaseApp.getInstance().getAppContainer().createViewModelFactory(extra)
    }

    private fun createViewModel(): BM? {
        // Reads only the direct superclass. Example: for ProfileActivity :
        // BaseVMActivity<ActivityProfileBinding, ProfileViewModel>, argument 1 is
        // ProfileViewModel. A further subclass has a non-parameterized superclass and gets null
        // here, so the !! in initData throws.
        val type = javaClass.genericSuperclass
        if (type != null && type is ParameterizedType) {
            val tp = type.actualTypeArguments[1]
            val extra = getViewModelExtra()
            val factory = createViewModelFactory(extra)
            // Scoped to this activity, so the same model instance survives configuration changes
            // such as rotation.
            val vmProvider = ViewModelProvider(this, factory)
            return vmProvider[tp as Class<BM>]
        }
        return null
    }

    override fun shouldInterceptBack(): Boolean {
        // Answers the base class's second back check from the model's own setting.
        return viewModel.isBackInterceptEnabled()
    }

    /**
     * 初始化ViewModel
     *
     * 此方法只负责：
     * 1. 创建 ViewModel 实例
     * 2. 将 Model 绑定到 binding
     * 3. 监听ViewModel数据
     * 4. 注册生命周期观察者
     */
    final override fun initData() {
        // 创建 ViewModel
        viewModel = createViewModel()!!
        // Runs before the binding variable and the observers are set up.
        onViewModelBound(viewModel)

        // 绑定 ViewModel 到 DataBinding
        val bindingVariableId = getBindingVariableId()
        // -1 skips binding; otherwise the lifecycle owner is set so LiveData used in layout
        // expressions updates.
        if (bindingVariableId != -1) {
            binding.lifecycleOwner = this
            binding.setVariable(bindingVariableId, viewModel)
        }

        // Base UI-state observers are registered before the subclass's observeViewModel.
        observeUiState()

        // 注册自定义观察者
        observeViewModel()

        // 注册 ViewModel 生命周期观察者
        lifecycle.addObserver(viewModel)
    }

    /**
     * 声明ViewModel实例中 绑定的BR，返回 -1 时不绑定
     * 例如：BR.model
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("bindingVariableIdOf")
    open fun getBindingVariableId(): Int = bindingVariableId

    /** The same id for screens that give it as a property. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("bindingVariableIdValue")
    open val bindingVariableId: Int get() = -1

    override fun onDestroy() {
        super.onDestroy()
        // onCreate 提前返回时 viewModel 可能尚未初始化
        try {
            // An unassigned viewModel throws UninitializedPropertyAccessException, which is an
            // Exception, so this catch handles it.
            lifecycle.removeObserver(viewModel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The view model once created, else null (see [viewModel]). */
    protected val _viewModel: BM? get() = if (::viewModel.isInitialized) viewModel else null
}
