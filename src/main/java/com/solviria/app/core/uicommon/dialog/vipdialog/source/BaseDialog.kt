package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragDismissTouch
import telsaria.TelsaRiaData

/**
 * The app's dialog fragment. A subclass names its layout, may give a gesture config (a view to
 * drag down to close) and fills in hooks; the dialogs spell the hooks in several ways, each a
 * member here, and the base calls them all at their moment:
 * style hooks in onCreate, window hooks in onStart, view hooks once the view exists.
 */
abstract class BaseDialog : DialogFragment() {
    @Suppress("PropertyName")
    protected val TAG: String = javaClass.simpleName

    @get:JvmName("logTagValue")
    val logTag: String get() = TAG

    fun getLogTag(): String = TAG

    open fun getDialogTag(): String = TAG

    // The layout: the first that is not 0.
    open fun getLayoutId(): Int = 0
    open fun getLayoutResId(): Int = 0
    open fun getLayoutRes(): Int = 0

    // The gesture config: the first that is given.
    open fun getDialogConfig(): TelsaRiaData? = null
    open fun createWindowConfig(): TelsaRiaData? = null
    open fun createGestureConfig(): TelsaRiaData? = null
    open fun getTelsaRiaData(): TelsaRiaData? = null
    open fun getConfig(): TelsaRiaData? = null
    open fun getGestureConfig(): TelsaRiaData? = null
    open val behaviorConfig: TelsaRiaData? = null
    open val overlayConfig: TelsaRiaData? = null

    // Style hooks (onCreate, before the dialog exists).
    open fun setupStyle() {}
    open fun applyWindowStyle() {}
    open fun applyDialogStyle() {}

    open fun onDialogCreated() {}
    open fun onCreateViewHook() {}

    // Window hooks (onStart, the window exists).
    open fun configureWindow() {}
    open fun setupWindow() {}
    open fun setupDialogWindow() {}
    open fun setupDialog() {}
    open fun initWindow() {}
    open fun configureDialog() {}
    open fun setupWindowLayout() {}
    open fun applyWindowDim() {}
    open fun onDialogReady() {}
    open fun onDialogShow() {}

    // View hooks, in this order.
    open fun onViewCreated(view: View) {}
    open fun initView(view: View) {}
    open fun initViews(view: View) {}
    open fun bindViews(view: View) {}
    open fun initViews() {}
    open fun setupViews() {}
    open fun onBindViews() {}
    open fun bindViews() {}
    open fun onPrepareViews() {}
    open fun setupAll() {}
    open fun setupDialogContent() {}
    open fun onViewReady() {}
    open fun initFooter() {}
    open fun initData() {}
    open fun initVMData() {}

    open fun shouldUseFullScreen(): Boolean = false
    open fun isFullScreen(): Boolean = false
    open fun isCancelableOnOutsideTouch(): Boolean = true
    open fun isCancelableOnTouchOutside(): Boolean = true
    open fun canDismissOnBack(): Boolean = true

    open fun onDestroyViewCleanup() {}

    /** Runs before the dialog is dismissed by a drag or [dismiss]. */
    open fun onBeforeDismiss() {}

    protected fun layoutId(): Int = getLayoutId().takeIf { it != 0 } ?: getLayoutResId().takeIf { it != 0 } ?: getLayoutRes()

    protected fun gestureConfig(): TelsaRiaData? = getDialogConfig() ?: createWindowConfig() ?: createGestureConfig()
        ?: getTelsaRiaData() ?: getConfig() ?: getGestureConfig() ?: behaviorConfig ?: overlayConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStyle()
        applyWindowStyle()
        applyDialogStyle()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(isCancelableOnOutsideTouch() && isCancelableOnTouchOutside())
        if (!canDismissOnBack()) {
            dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        onCreateViewHook()
        return createContentView(inflater, container)
    }

    /** The dialog's view, inflated from its layout. */
    protected open fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val id = layoutId()
        return if (id == 0) null else inflater.inflate(id, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gestureConfig()?.takeIf { it.enabled }?.let { config ->
            val root = view.findViewById<View>(config.gestureRootViewResId) ?: view
            root.setOnTouchListener(DragDismissTouch(root) { onBeforeDismiss(); dismissAllowingStateLoss() })
        }
        onViewCreated(view)
        initView(view)
        initViews(view)
        bindViews(view)
        onDialogCreated()
        initViews()
        setupViews()
        onBindViews()
        bindViews()
        onPrepareViews()
        setupAll()
        setupDialogContent()
        onViewReady()
        initFooter()
        initData()
        initVMData()
    }

    override fun onStart() {
        super.onStart()
        if (shouldUseFullScreen() || isFullScreen()) {
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        configureWindow()
        setupWindow()
        setupDialogWindow()
        setupDialog()
        initWindow()
        configureDialog()
        setupWindowLayout()
        applyWindowDim()
        onDialogReady()
        onDialogShow()
    }

    override fun onDestroyView() {
        onDestroyViewCleanup()
        super.onDestroyView()
    }

    private var dismissListener: (() -> Unit)? = null

    /** [listener] runs each time the dialog is dismissed. */
    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }

    /** Shows the dialog unless one is already shown under [tag] or the state is saved. */
    fun showSafely(manager: FragmentManager, tag: String) {
        if (manager.isStateSaved || manager.findFragmentByTag(tag) != null) return
        show(manager, tag)
    }

    /** The dialog's content view (its layout's root). */
    val rootView: View @JvmName("dialogRootView") get() = requireView()
    fun getRootView(): View = requireView()
    fun getContentView(): View = requireView()
    fun contentView(): View = requireView()

    private var cancelAction: (() -> Unit)? = null

    /** [action] runs when the dialog is cancelled (back key, outside tap). */
    fun setOnCancelAction(action: () -> Unit) {
        cancelAction = action
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelAction?.invoke()
    }

    private var softInputMode: Int? = null

    /** Sets the window's soft input mode, now or once the dialog's window exists. */
    fun setSoftInputMode(mode: Int) {
        softInputMode = mode
        dialog?.window?.setSoftInputMode(mode)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        softInputMode?.let { dialog?.window?.setSoftInputMode(it) }
    }

    /** Dismisses at once: the dialog's fragment is removed now rather than on the next frame. */
    fun dismissNow() {
        if (!isAdded || parentFragmentManager.isStateSaved) return
        parentFragmentManager.beginTransaction().remove(this).commitNow()
    }
}
