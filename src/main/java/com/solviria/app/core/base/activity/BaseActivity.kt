/*
 * Base activity that wraps every page layout in a shared shell. onCreate styles the system bars,
 * installs core_activity_base with its title bar and four stacked containers, inflates the
 * subclass layout into the content container and binds it, then calls initView and then initData.
 * setPageState shows one of the loading, empty, error or content containers. setEmptyView,
 * setErrorView and setLoadingView replace what the first three display. Open hooks steer creation
 * in a fixed order. Taps outside the focused EditText hide the keyboard, and a back press goes
 * first to the top visible fragment, then to shouldInterceptBack, before default handling.
 */
package com.solviria.app.core.base.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import callbacks.ReaderCallbacks
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.R
import com.solviria.app.core.base.activity.pagestate.PageState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.applyWindowFlags
import com.solviria.app.core.uicommon.titlebar.TitleBar
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.core.utils.IconStyle
import com.solviria.app.core.utils.ViewUtils
import dialog.DialogAction
import dialog.dismissDialog
import dialog.dismissLoadingDialog
import dialog.showCommonDialog
import dialog.showLoadingDialog
import keyboard.KeyboardWatcher
import logging.log
import navigation.SearchState
import navigation.showFragment
import titleaction.TitleBarBackAction
import titlebar.TitleBarConfig
import dialog.DialogParams
import uistate.DialogUiState
import uistate.DismissDialogState
import uistate.IntentLauncher
import navigation.NavigationRequest
import uistate.ToastMessage

/**
 * Activity 基类
 *
 * 提供统一的页面框架和生命周期管理，是 ViewModel 版本的基础实现。
 *
 * 使用方式：
 * ```kotlin
 * // 最简化（无 ViewModel，仅使用基础能力）
 * class SimpleActivity : BaseActivity<ActivitySimpleBinding>(R.layout.activity_simple) {
 *   override fun initView() {}
 *   override fun initData() {}
 * }
 *
 * // 需要 ViewModel 时，使用 BaseVMActivity
 * class ProfileActivity : BaseVMActivity<ActivityProfileBinding, ProfileViewModel>(R.layout.activity_profile)
 * ```
 *
 * 字段变量说明：
 * - [binding]: 页面布局的 DataBinding 实例
 * - [logTagLazy]: 日志标签（默认类名，懒加载）
 * - [rootViewLazy]: 根视图（懒加载，调用时初始化）
 * - [titleBarLazy]: 顶部标题栏（懒加载，Activity 始终包含）
 * - [loadingLayoutLazy]: 加载提示图层（懒加载）
 * - [emptyLayoutLazy]: 空数据提示图层（懒加载）
 * - [errorLayoutLazy]: 错误提示图层（懒加载）
 * - [contentLayoutLazy]: 内容容器（懒加载）
 *
 * Fragment 容器：
 * - [getFragmentContainerId]: 判断是否是 Fragment 容器
 * - [navigateFragment]: 导航到 Fragment
 *
 * @param VB 布局的 DataBinding 类型，必须继承 ViewDataBinding
 * @param layoutId 布局 ID（可选）
 */
abstract class BaseActivity<VB : ViewDataBinding>(
    private val layoutId: Int = 0
) : AppCompatActivity() {

    /**
     * 页面布局的 DataBinding 实例
     */
    protected lateinit var binding: VB

    /**
     * Runtime simple name of the concrete subclass, so log lines name the actual page rather than
     * the base class.
     */
    private val logTagLazy: Lazy<String> = lazy { this::class.java.simpleName }

    /**
     * 懒加载：根视图。调用时才进行 findViewById
     */
    private val rootViewLazy: Lazy<View> = lazy { requireViewById(R.id.rootView) }

    /**
     * 懒加载：顶部标题栏。调用时才进行 findViewById
     */
    private val titleBarLazy: Lazy<TitleBar> = lazy { requireViewById(R.id.titleBar) }

    /**
     * 懒加载：加载提示图层容器
     */
    private val loadingLayoutLazy: Lazy<FrameLayout> = lazy { requireViewById(R.id.loadingLayout) }

    /**
     * 懒加载：空数据提示图层容器
     */
    private val emptyLayoutLazy: Lazy<FrameLayout> = lazy { requireViewById(R.id.emptyLayout) }

    /**
     * 懒加载：错误提示图层容器
     */
    private val errorLayoutLazy: Lazy<FrameLayout> = lazy { requireViewById(R.id.errorLayout) }

    /**
     * 懒加载：内容容器
     * - 子类布局将添加到此容器中
     */
    private val contentLayoutLazy: Lazy<FrameLayout> = lazy { requireViewById(R.id.baseChildContainer) }

    /**
     * These getters resolve the lazy lookups, and requireViewById throws if the view is absent, so
     * they must not be read before onCreate has called setContentView with core_activity_base.
     */
    private val contentContainer: FrameLayout get() = contentLayoutLazy.value
    private val emptyContainer: FrameLayout get() = emptyLayoutLazy.value
    private val errorContainer: FrameLayout get() = errorLayoutLazy.value
    private val loadingContainer: FrameLayout get() = loadingLayoutLazy.value

    /**
     * 日志标签
     */
    protected val logTag: String get() = logTagLazy.value

    /**
     * 顶部标题栏
     */
    protected val titleBar: TitleBar get() = titleBarLazy.value

    /**
     * Created in onCreate only when isKeyboardAware returns true; otherwise it stays null and the
     * calls in onPause and onResume do nothing.
     */
    private var keyboardListener: KeyboardWatcher? = null

    /**
     * Views whose taps must not dismiss the keyboard; dispatchTouchEvent tests each one's global
     * visible rectangle.
     */
    private val registeredViews = mutableListOf<View>()

    /**
     * Use for controls next to an input, such as a send button, so tapping them keeps the focus
     * and the keyboard.
     */
    protected fun addTouchableView(view: View) {
        registeredViews.add(view)
    }

    /**
     * 当前页面状态
     */
    private var pageState: PageState = PageState.NORMAL

    /**
     * 是否在标题栏添加默认返回按钮
     */
    protected open fun isTitleBarEnabled(): Boolean = titleBarEnabled

    /**
     * Used only when isImmersive returns true; onCreate passes both styles to
     * ViewUtils.setSystemBarStyle.
     */
    protected open fun getTitleIconStyle(): IconStyle = IconStyle.Dark
    protected open fun getStatusBarIconStyle(): IconStyle = IconStyle.Dark
    /**
     * 是否开启沉浸式，由子类决定
     */
    override fun isImmersive(): Boolean = false

    /**
     * 是否启动键盘监听
     */
    protected open fun isKeyboardAware(): Boolean = false

    /**
     * 是否在 super.onCreate 之前应用窗口 flags
     */
    protected open fun shouldApplyWindowFlags(): Boolean = false

    /**
     * 如不是 Fragment 容器，返回 -1
     */
    open fun getFragmentContainerId(): Int = -1

    /**
     * 当需要展示 Fragment 时进行导航
     */
    fun navigateFragment(fragmentNavigation: SearchState) {
        // -1 marks a page without a fragment container; for such pages the request is dropped
        // without any effect.
        val containerId = getFragmentContainerId()
        if (containerId != -1) {
            showFragment(this, fragmentNavigation, containerId)
        }
    }

    /**
     * 由当前最上层可见的 fragment 判断是否拦截返回
     */
    private fun hasVisibleBackFragment(): Boolean {
        // Takes the last fragment in the manager's list that is visible and has userVisibleHint
        // set. Its answer counts only if it implements ReaderCallbacks; otherwise, or with no such
        // fragment, the result is false.
        return supportFragmentManager.fragments
            .lastOrNull { it.isVisible && it.userVisibleHint}
            ?.let { (it as? ReaderCallbacks)?.shouldInterceptBack() }
            ?: false
    }

    /**
     * Second back check, consulted only when no fragment intercepted; BaseVMActivity delegates it
     * to its view model.
     */
    open fun shouldInterceptBack(): Boolean  = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is inspected, so each gesture is judged once, at its start.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val focusView = currentFocus

            if (focusView is EditText) {
                val outRect = Rect()
                focusView.getGlobalVisibleRect(outRect)
                // Raw screen coordinates, which match the global rectangles returned by
                // getGlobalVisibleRect.
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()
                val isInRegisteredView = registeredViews.any { view ->
                    val viewRect = Rect()
                    view.getGlobalVisibleRect(viewRect)
                    viewRect.contains(x, y)
                }

                // A tap on a registered view passes through unchanged, keeping the keyboard up
                // even if it lies outside the field.
                if (isInRegisteredView) {
                    return super.dispatchTouchEvent(event)
                }

                // Example: the focused field spans y 1000 to 1100 and a tap lands at y 400,
                // outside it, so the keyboard hides and focus clears; the event is still
                // dispatched below.
                if (!outRect.contains(x, y)) {
                    KeyboardUtils.hideSoftInput(focusView)
                    focusView.clearFocus()
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    /**
     * Checks run in order: visible fragment, then the page override. If neither consumes the
     * press, a task-root activity moves its task to the background instead of finishing, so the
     * task stays alive.
     */
    override fun onBackPressed() {
        if (hasVisibleBackFragment()) {
            return
        }

        if (shouldInterceptBack()) {
            return
        }

        if (isTaskRoot) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 状态栏颜色
     */
    protected open fun getStatusBarColor(): Int {
        // Resolves the theme container's color resource; onCreate uses it only for non-immersive
        // pages.
        return resources.getColor(BaseApp.getInstance().getAppContainer().getThemeContainer().getStatusColors().getColorRes())
    }

    protected open fun getNavigationBarColor(): Int {
        return resources.getColor(BaseApp.getInstance().getAppContainer().getThemeContainer().getNavigationColors().getColorRes())
    }

    /**
     * 初始化 View，子类必须实现
     */
    protected abstract fun initView()

    /**
     * 初始化数据，子类必须实现
     */
    protected abstract fun initData()

    protected fun getRootView(): View {
        return rootViewLazy.value
    }

    /**
     * Final, so subclasses customise creation only through hooks. The order is: window flags,
     * canProceedOnCreate, super.onCreate, shouldContinueAfterSuper, registry, system bars, shell
     * layout, title bar, child binding, keyboard watcher, page state, initView, initData.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之前应用窗口 flags
        if (shouldApplyWindowFlags()) {
            applyWindowFlags(this, false)
        }

        // Evaluated before super.onCreate but acted on only after it, because an activity must
        // always call super.onCreate or Android throws SuperNotCalledException.
        val canProceedBeforeSuper = canProceedOnCreate()

        super.onCreate(savedInstanceState)

        // Returning here leaves binding unassigned and skips initView and initData, so a subclass
        // that stops here must not rely on them.
        if (!canProceedBeforeSuper) {
            logTag.log("stop continue after invoke super.onCreate by pre-check")
            return
        }

        logTag.log("onCreate")

        if (!shouldContinueAfterSuper()) {
            logTag.log("stop continue after invoke super.onCreate")
            return
        }

        // Reached only after both checks pass; onDestroy calls the matching unregister.
        ActivityRegistry.register(this)

        // Immersive pages get only icon styling; other pages get solid bar colors and, further
        // down, fitsSystemWindows, so their content sits below the bars.
        val immersive = isImmersive()
        if(immersive) {
            ViewUtils.setSystemBarStyle(this, getStatusBarIconStyle(), getTitleIconStyle())
        } else {
            ViewUtils.applySystemBarColors(this, getStatusBarColor() , getNavigationBarColor())
        }
        val themeTitleBarConfig = BaseApp.getInstance().getAppContainer().getThemeContainer().getTitleBarConfig()
        // Must come before any use of titleBar or the containers, since their lazy lookups search
        // this layout.
        setContentView(R.layout.core_activity_base)
        getRootView().fitsSystemWindows = !immersive

        setupTitleBar(themeTitleBarConfig)

        // 加载子布局
        val childView = layoutInflater.inflate(layoutId, null)
        // The child is attached inside baseChildContainer before binding; the !! turns a null
        // binding into an immediate crash.
        contentContainer.addView(childView)
        binding = DataBindingUtil.bind<VB>(childView)!!

        if(isKeyboardAware()) {
            // useImeInset is enabled only for non-immersive pages; every visibility change
            // forwards just the height to onKeyboardHeightChanged.
            keyboardListener =  KeyboardWatcher(this, useImeInset = !immersive)
            keyboardListener?.setListener(object : KeyboardWatcher.Listener {
                override fun onVisibilityChanged(imeVisible: Boolean, imeHeight: Int) {
                    onKeyboardHeightChanged(imeHeight)
                }
            })
        }

        // Applies the stored state, NORMAL by default, so only the content container shows when
        // initView runs.
        setPageState(pageState)

        // initView always runs before initData, and BaseVMActivity creates its view model in
        // initData, so initView must not touch the model.
        initView()
        initData()
    }

    private fun setupTitleBar(titleBarConfig: TitleBarConfig) {
        titleBar.setTitleBarConfig(titleBarConfig)
        // The default back button calls onBackPressed, so fragment and page interception apply to
        // it as well.
        if(isTitleBarEnabled()) {
            // 添加默认返回按钮
            titleBar.addAction(
                ActionDirection.LEFT,
                object : TitleBarBackAction(
                    context = this@BaseActivity,
                    resId = R.drawable.core_ic_title_bar_back_black
                ) {
                    override fun onClick(view: View) {
                        onBackPressed()
                    }
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logTag.log("onDestroy")
        ActivityRegistry.unregister(this)
    }

    /**
     * 创建前前置判断，是否继续走后续流程
     * - 默认 true 表示不中断后续逻辑
     * - 子类覆写返回 false 可阻断 onCreate 后续执行
     */
    protected open fun canProceedOnCreate(): Boolean {
        return true
    }

    /**
     * super.onCreate 之后是否继续执行
     * - 默认 true 表示不中断后续逻辑
     * - 子类覆写返回 false 可阻断后续执行
     */
    protected open fun shouldContinueAfterSuper(): Boolean {
        return true
    }

    /**
     * 供键盘监听器调用，子类可重写以实现自定义键盘高度处理逻辑
     */
    protected open fun onKeyboardHeightChanged(keyboardHeight: Int) {
        // 默认无操作，子类可重写
    }

    override fun onPause() {
        super.onPause()
        logTag.log("onPause")
        // The watcher is paused while the page is not in the foreground and resumed in onResume.
        if (isKeyboardAware()) {
            keyboardListener?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        logTag.log("onResume")
        if (isKeyboardAware()) {
            keyboardListener?.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        logTag.log("onStart")
    }

    override fun onStop() {
        super.onStop()
        logTag.log("onStop")
    }

    // ========== Public API ==========

    /**
     * 启动另一个 Activity
     *
     * 参数：
     * - [activityNavigationUiState]: Activity 导航参数
     */
    fun navigateActivity(activityNavigationUiState: NavigationRequest) {
        IntentLauncher.launch(activityNavigationUiState, this)
    }

    /**
     * 设置 PageState
     *
     * @param pageState 目标页面状态
     */
    open fun setPageState(pageState: PageState) {
        // The state is stored first so that onCreate can reapply it. Each branch sets all four
        // containers, leaving exactly one VISIBLE and the rest GONE.
        this.pageState = pageState
        when (pageState) {
            PageState.LOADING -> {
                loadingContainer.visibility = View.VISIBLE
                emptyContainer.visibility = View.GONE
                errorContainer.visibility = View.GONE
                contentContainer.visibility = View.GONE
            }
            PageState.EMPTY -> {
                loadingContainer.visibility = View.GONE
                emptyContainer.visibility = View.VISIBLE
                errorContainer.visibility = View.GONE
                contentContainer.visibility = View.GONE
            }
            PageState.ERROR -> {
                loadingContainer.visibility = View.GONE
                emptyContainer.visibility = View.GONE
                errorContainer.visibility = View.VISIBLE
                contentContainer.visibility = View.GONE
            }
            PageState.NORMAL -> {
                loadingContainer.visibility = View.GONE
                emptyContainer.visibility = View.GONE
                errorContainer.visibility = View.GONE
                contentContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 设置空图层提示样式
     *
     * 参数：
     * - [view]: 自定义的空视图
     */
    open fun setEmptyView(view: View) {
        // Replaces instead of appending, so the container holds only the latest view; whether it
        // shows still depends on setPageState.
        emptyContainer.removeAllViews()
        emptyContainer.addView(view)
    }

    /**
     * 设置错误图层提示样式
     *
     * 参数：
     * - [view]: 自定义的错误视图
     */
    open fun setErrorView(view: View) {
        errorContainer.removeAllViews()
        errorContainer.addView(view)
    }

    /**
     * 设置加载图层提示样式
     *
     * 参数：
     * - [view]: 自定义的加载视图
     */
    open fun setLoadingView(view: View) {
        loadingContainer.removeAllViews()
        loadingContainer.addView(view)
    }

    // ========== LiveData 处理方法 ==========

    /**
     * 显示/隐藏加载动画
     *
     * 参数：
     * - [action]: 加载对话框行为参数（显示或隐藏）
     */
    fun handleLoadingState(action: DialogAction) {
        logTag.log("showHideLoading : action=$action")
        // Any action other than ShowLoadingDialog dismisses the loading dialog.
        when (action) {
            is DialogAction.ShowLoadingDialog -> showLoadingDialog(action)
            else -> dismissLoadingDialog()
        }
    }

    /**
     * 弹出消息，自动处理不同消息类型
     *
     * 参数：
     * - [message]: Toast 消息，支持不同类型和显示时长
     */
    fun handleToastMessage(message: ToastMessage) {
        when (message) {
            is ToastMessage.Text -> {
                // A duration of 1 gives a long toast; any other value, including 0, gives a short
                // one.
                if (message.duration == 1) {
                    ToastUtils.showLong(message.message)
                } else {
                    ToastUtils.showShort(message.message)
                }
            }
            is ToastMessage.Error -> {
                if (message.duration == 1) {
                    ToastUtils.showLong(message.message)
                } else {
                    ToastUtils.showShort(message.message)
                }
            }
        }
    }

    /**
     * 显示或关闭通用 Dialog
     */
    fun handleDialogState(dialogUiState: DialogUiState) {
        logTag.log("showHideDialog dialogData:$dialogUiState")
        when (dialogUiState) {
            is DialogParams -> {
                showCommonDialog(this, dialogUiState)
            }
            is DismissDialogState -> dismissDialog(dialogUiState)
        }
    }

    /** Whether the title bar gets its back button, for pages that override it as a property. */
    protected open val titleBarEnabled: Boolean get() = true

    /** Whether the page draws under the system bars throughout, as the reader does. */
    protected open fun isImmersive3(): Boolean = false

    /** Whether a text selection is showing on the page. */
    protected open fun isSelectionActive(): Boolean = false
}
