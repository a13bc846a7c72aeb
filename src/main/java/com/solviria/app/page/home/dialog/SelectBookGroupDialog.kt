/*
 * Shows a bottom dialog where the user picks one library group, or a remove option, and confirms
 * the choice against HomeViewModel. Callers set the preselected group and whether the remove row
 * appears before the view is built. initViews then wires the clicks, attaches a GroupSelectAdapter
 * and pushes the preselection into it, and setupObserver fills the list from groupsLiveData.
 * Picking a group clears the remove choice and toggling remove clears the group choice, so at most
 * one is active. The confirm button's colours show whether either choice is active.
 */
package com.solviria.app.page.home.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.DialogSelectBookGroupBinding
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.HomeViewModel
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger

class SelectBookGroupDialog :
    BaseBindingDialog<DialogSelectBookGroupBinding>(),
    GroupSelectAdapter.OnGroupSelectedListener {

    companion object

    /**
     * Read by the adapter's lazy initializer and by updateRemoveRow; while false, the remove row
     * stays hidden.
     */
    private var showRemoveOption = false
    /**
     * Lazy because requireParentFragment() and requireActivity() throw until the dialog is
     * attached. Using the store the parent fragment keeps its model in (home's, on home) returns
     * the same HomeViewModel instance the parent fragment holds.
     */
    private val viewModel by lazy { createViewModel() }
    // 首次使用时创建，此时 showRemoveOption 已由调用方设置
    private val adapter by lazy { GroupSelectAdapter(showRemoveOption.not()) }
    /**
     * Preselection from the caller, copied into the adapter in initViews. After that, the adapter
     * holds the live selection.
     */
    private var selectedGroupId: Int? = null
    /**
     * Set to false whenever a group is reported selected. Toggling it clears the adapter's
     * selection.
     */
    private var removeSelected = false

    private fun createViewModel(): HomeViewModel {
        // Uses the activity's store when the host is HomeActivity and the parent fragment's store
        // otherwise; requireParentFragment throws if there is no parent fragment.
        val parentFragmentStore = (if (requireActivity() is HomeActivity) requireActivity() else requireParentFragment()).viewModelStore
        val application = requireActivity().application
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        return ViewModelProvider(parentFragmentStore, factory)[HomeViewModel::class.java]
    }

    override fun getLayoutId(): Int = R.layout.dialog_select_book_group

    override fun setupStyle() {
        setStyle(DialogFragment.STYLE_NORMAL, com.readify.app.cn.R.style.FullScreenDialog)
    }

    override fun createGestureConfig() = TelsaRiaData(
        enable = true,
        gestureRootViewId = R.id.gestureRootView,
        canSmoothScrollId = listOf(R.id.rv_group_list)
    )

    override fun initViews() {
        setupRemoveRow()
        // The listener is set before adapter.setSelectedGroupId below, so a non-null preselection
        // reaches onGroupSelected and refreshes the remove row and the confirm colours.
        adapter.listener = this
        binding.flytCancel.setDebouncedClickListener { onCancelClick(it) }
        binding.cvAddNewGroup.setDebouncedClickListener { onAddNewGroupClick(it) }
        binding.cvConfirmGroup.setDebouncedClickListener { onConfirmClick(it) }
        binding.rvGroupList.adapter = adapter
        binding.rvGroupList.layoutManager = LinearLayoutManager(activity)
        // 添加滚动监听，控制滚动提示的显示
        binding.rvGroupList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Each scroll event marks the hint as scrolling and reschedules hideTask, so the hint
            // returns to idle 100 ms after the last event. Events arriving every 16 ms keep it in
            // the scrolling state until they stop.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 滚动时切换提示状态
                binding.scrollHint.setScrollIdle(false)

                // 移除之前的延时任务
                binding.scrollHint.removeCallbacks(hideTask)
                // 设置新的延时任务，100ms 后执行
                binding.scrollHint.postDelayed(hideTask, 100)
            }
        })

        adapter.setSelectedGroupId(selectedGroupId)
        setupObserver()
    }

    /**
     * The property initializer runs at construction, so the scroll listener can reference this
     * before its declaration. binding is read only when the task runs, and not once the view is gone.
     */
    private val hideTask = object : Runnable {
        override fun run() {
            mBinding?.scrollHint?.setScrollIdle(true)
        }
    }

    private fun setupObserver() {
        lifecycleScope.launch {
            // Observing with viewLifecycleOwner stops updates once the dialog's view is destroyed.
            // A new view that starts observing receives the latest group list again.
            viewModel.groupsLiveData.observe(viewLifecycleOwner) { groups ->
                val listCount = groups.size
                val layoutParams = binding.rvGroupList.layoutParams
                // With more than 8 groups, the list gets a fixed height of 8 rows of the dp_54
                // dimension, capped at 75% of the screen height. Example: if that dimension is 150
                // px, 8 rows take 1200 px. A 2000 px screen allows 1500, so 1200 is used; a 1400
                // px screen allows 1050, so the list is cut to 1050. If the screen height cannot
                // be read, maxHeight is 0 and the 8-row height is used without a cap.
                if (listCount > 8) {
                    // 让 RecyclerView 高度不超过屏幕高度的 75%
                    val height = context?.resources?.displayMetrics?.heightPixels ?: 0
                    val maxHeight = height * 0.75
                    // 一个item高度 54dp，8个item的高度
                    val heightTo6 = resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_54)*8
                    layoutParams.height = if (maxHeight > 0 && heightTo6 > maxHeight) maxHeight.toInt() else heightTo6
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                binding.rvGroupList.layoutParams = layoutParams
                adapter.setData(groups)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun initFooter() {

    }

    /**
     * Only read in initViews, so calls made after the view is built do not change the selection
     * shown.
     */
    fun setSelectedGroupId(groupId: Int?) {
        selectedGroupId = groupId
    }

    /**
     * Must be called before the view is built. The remove row reads the flag in initViews and on
     * toggles, and the adapter reads it when first used in initViews.
     */
    @JvmName("setShowRemoveOptionFn")
    fun setShowRemoveOption(show: Boolean) {
        showRemoveOption = show
    }

    private fun setupRemoveRow() {
        updateRemoveRow()
        binding.llSelectGroupRemoveRoot.setDebouncedClickListener { view ->
            toggleRemoveSelection(view)
        }
    }

    /**
     * Turning remove on and turning it off both clear the group selection. Toggling it off
     * therefore leaves no choice active and greys the confirm button.
     */
    private fun toggleRemoveSelection(view: View) {
        removeSelected = !removeSelected
        updateRemoveRow()
        adapter.clearSelection()
        updateConfirmButtons()
    }

    private fun updateRemoveRow() {
        // With the option off, the row is hidden and its colours and icons are left unchanged.
        if (!showRemoveOption) {
            binding.llSelectGroupRemoveRoot.visibility = View.GONE
            return
        }
        binding.llSelectGroupRemoveRoot.visibility = View.VISIBLE
        binding.llSelectGroupRemoveRoot.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (removeSelected) com.readify.app.cn.R.color.core_color_item_select_bg else com.readify.app.cn.R.color.core_color_item_unselect_bg
            )
        )
        binding.tvRemoveText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (removeSelected) com.readify.app.cn.R.color.core_color_item_text_select else com.readify.app.cn.R.color.core_color_item_text_unselect
            )
        )
        binding.ivRemoveCheck.setImageResource(if (removeSelected) R.drawable.ic_checked else com.readify.app.cn.R.drawable.ic_not_check)
        binding.ivRemoveIcon.setImageResource(if (removeSelected) R.drawable.ic_select_group_remove_select else R.drawable.ic_select_group_remove_not_select)
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onAddNewGroupClick(view: View) {
        viewModel.onClickMoveBooks()
    }
    //确认分组
    private fun onConfirmClick(view: View) {
        val groupId = adapter.getSelectedGroupId()
        if (groupId != null) {
            viewModel.addBookToThisGroup(groupId)
            return
        }
        if (removeSelected) {
            viewModel.removeBooksInGroup()
            return
        }
    }

    /**
     * The adapter reports this on row clicks and on a non-null setSelectedGroupId. The id itself
     * is read from the adapter again when confirming.
     */
    override fun onGroupSelected(groupId: Int) {
        removeSelected = false
        updateRemoveRow()
        updateConfirmButtons()
    }

    private fun updateConfirmButtons() {
        // Only the colours change; the card keeps its click listener whether enabled is true or
        // false.
        val enabled = adapter.getSelectedGroupId() != null || removeSelected
        binding.cvConfirmGroup.setCardBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (enabled) com.readify.app.cn.R.color.core_color_btn_select_bg else com.readify.app.cn.R.color.core_color_btn_unselect_bg
            )
        )
        binding.tvConfirm.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (enabled) com.readify.app.cn.R.color.core_color_white else com.readify.app.cn.R.color.core_color_white_50
            )
        )
    }


    /**
     * The window setup runs in onStart, when the dialog's window exists, and is applied again each
     * time the dialog starts.
     */
    override fun onStart() {
        super.onStart()
        Logger.log(logTag, "onStart:search catalogue entry!")
        dialog?.let { dialog ->
            val window = dialog.window
            window?.let {
                // 获取窗口参数
                val layoutParams = it.attributes
                layoutParams.gravity = Gravity.BOTTOM

                // 布局延伸到导航栏区域
                it.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                // 允许绘制系统栏背景
                it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                // 取消半透明导航栏
                it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                // 设置导航栏颜色为白色
                it.setNavigationBarColor(ColorUtils.getColor(com.readify.app.cn.R.color.core_color_white))

                // 应用窗口参数
                it.attributes = layoutParams
            }
        }
    }

}
