/*
 * Shows a bottom-sheet dialog with an endless vertical wheel of reading-time targets and saves the
 * chosen one through the reading-stat repository. onViewCreated reads the starting minutes, sets
 * up the wheel and, once the views have a size, jumps the wheel so that value sits centred near
 * the middle of a huge virtual list. While the wheel scrolls, the visible rows are restyled by
 * their distance from the centre. When scrolling stops, the snapped row's value goes into
 * targetValue. The save button sends that value in a view-scoped coroutine and reports it back to
 * the caller only when the save succeeds.
 */
package com.solviria.app.page.home.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import colors.ColorMathUtils
import com.google.android.material.button.MaterialButton
import com.solviria.app.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.dp2pxResource
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClickListener
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.di.AppContainer
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger
import java.util.concurrent.CancellationException

/**
 * 阅读目标设置弹窗，都按分钟存：15 ~ 480 分钟、步长 15。
 * 调用方用 [newInstance] + [setOnTargetChangedListener] 拿结果、用 [showDialog] 显示；
 * [onTargetChanged] 仅在接口保存成功后回调，回传保存后的分钟数。
 */
class ReadingStatsSettingDialog : BaseDialog() {

    private lateinit var llContent: View

    private lateinit var targetRow: View
    private lateinit var pickerContainer: View
    private lateinit var targetPickerRv: RecyclerView
    private lateinit var pickerSelectionOverlay: View
    private lateinit var pickerTopFadeView: View
    private lateinit var pickerBottomFadeView: View
    private lateinit var saveBtn: MaterialButton

    /**
     * Holds 32 entries, so a value's index is value / 15 - 1. The adapter and targetAt both map
     * endless positions onto this list with mod, so they must stay in step with it.
     */
    private val targetValues = (15..480 step 15).toList()
    /**
     * Is shared: initTargetPicker attaches it, and findSnappedPosition asks it which row is
     * centred, so both must use this one instance.
     */
    private val snapHelper = LinearSnapHelper()
    /**
     * Is true while a save request is in flight; saveReadingTarget returns at once while it is
     * set, so repeated taps send no second request.
     */
    private var isSaving = false
    /**
     * Holds the selected minutes. It changes only when the wheel comes to rest
     * (updateSelectedTarget), and saving reads it, so a row that is still gliding is not yet
     * selected.
     */
    private var targetValue: Int = 30

    /** 保存成功后回调，参数为保存后的目标分钟数。 */
    private var onTargetChanged: ((Int) -> Unit)? = null

    companion object {
        /**
         * Stores the starting minutes under the same key that onViewCreated reads back and
         * validates.
         */
        fun newInstance(currentReadingTarget: Int): ReadingStatsSettingDialog {
            return ReadingStatsSettingDialog().apply {
                arguments = Bundle().apply {
                    putInt("currentReadingTarget", currentReadingTarget)
                }
            }
        }
    }

    /**
     * Returns the dialog so this call can be chained between newInstance and showDialog.
     */
    fun setOnTargetChangedListener(listener: (Int) -> Unit): ReadingStatsSettingDialog {
        onTargetChanged = listener
        return this
    }

    fun showDialog(fragmentManager: FragmentManager) {
        showSafely(fragmentManager, getDialogTag())
    }

    override fun getLayoutResId(): Int = R.layout.dialog_reading_stats_setting

    override fun createWindowConfig(): TelsaRiaData = TelsaRiaData(
        true,
        R.id.ll_content
    )

    override fun onDialogCreated() {
        // 不需要针对 Dialog 的额外配置
    }

    /**
     * Anchors the window to the bottom edge with a bottom-sheet animation and lets the user
     * dismiss it.
     */
    override fun configureWindow() {
        val d = dialog
        isCancelable = true
        d?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.readify.app.cn.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        llContent = view.findViewById(R.id.ll_content)
        targetRow = view.findViewById(R.id.targetRow)
        pickerContainer = view.findViewById(R.id.pickerContainer)
        targetPickerRv = view.findViewById(R.id.targetPickerRv)
        pickerSelectionOverlay = view.findViewById(R.id.pickerSelectionOverlay)
        pickerTopFadeView = view.findViewById(R.id.pickerTopFadeView)
        pickerBottomFadeView = view.findViewById(R.id.pickerBottomFadeView)
        saveBtn = view.findViewById(R.id.saveBtn)

        ViewUtils.setCornerRadius(llContent, dp2pxResource(requireContext(), 16))

        // A missing, zero or negative argument, or one not on the wheel, falls back to 30 minutes.
        targetValue = arguments?.getInt("currentReadingTarget", 30)?.takeIf { it > 0 }
            ?.takeIf { it in targetValues } ?: 30
        applyPickerBackgrounds()
        initTargetPicker()

        // recenterPicker and updateItemScales need real heights to compute the centre. If the
        // container has no layout yet, they run on its first layout change, and the listener
        // removes itself so it runs only once.
        if (pickerContainer.isLaidOut && !pickerContainer.isLayoutRequested) {
            recenterPicker()
            updateItemScales()
        } else {
            pickerContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    recenterPicker()
                    updateItemScales()
                }
            })
        }

        // Routes taps on the save button to onSaveClick.
        setOnSingleClickListener(saveBtn) { onSaveClick(it) }
    }

    override fun onStart() {
        super.onStart()
        // A light dim and a transparent window background let the rounded corners given to
        // llContent show against the screen behind.
        dialog?.window?.let { window ->
            window.attributes = window.attributes.apply {
                dimAmount = 0.3f
            }
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    // region Picker

    private fun initTargetPicker() {
        // Tapping a row only starts a glide to its adapter position. The value is picked up later,
        // when the scroll goes idle.
        val adapter = TargetPickerAdapter(
            values = targetValues,
            formatValue = ::formatTargetText
        ) { _, position ->
            if (position != RecyclerView.NO_POSITION) smoothScrollToPosition(position)
        }
        targetPickerRv.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            this.adapter = adapter
            setHasFixedSize(true)
        }
        // After a fling or drag, the snap helper settles the row nearest the centre into the
        // middle.
        snapHelper.attachToRecyclerView(targetPickerRv)
        targetPickerRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Restyles on every scroll step, so size, alpha and colour follow the row as it moves.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateItemScales()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Posted, so it runs after the current frame, when the snapped children have
                    // their final positions.
                    recyclerView.post {
                        updateSelectedTarget()
                        updateItemScales()
                    }
                }
            }
        })
        if (targetPickerRv.isLaidOut && !targetPickerRv.isLayoutRequested) {
            updateItemScales()
        } else {
            targetPickerRv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    targetPickerRv.removeOnLayoutChangeListener(this)
                    updateItemScales()
                }
            })
        }
        // While a finger is on the wheel, the parent is asked not to take over the touch, so
        // vertical drags scroll the wheel. The request is released on up or cancel. Returning
        // false leaves the RecyclerView to handle the event itself.
        targetPickerRv.setOnTouchListener { view, event ->
            view.parent?.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
    }

    private class TargetPickerAdapter(
        private val values: List<Int>,
        private val formatValue: (Int) -> String,
        private val onClickValue: (Int, Int) -> Unit
    ) : RecyclerView.Adapter<TargetPickerAdapter.TargetViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reading_target_picker, parent, false)
            return TargetViewHolder(view)
        }

        override fun onBindViewHolder(holder: TargetViewHolder, position: Int) {
            // The position wraps onto the 32 values. For example, position 33 gives 33 mod 32 = 1,
            // which is 30 minutes.
            val value = values[position.mod(values.size)]
            holder.textView.text = formatValue(value)
            // Resets a recycled row to the plain look. updateItemScales then restyles the rows
            // that are on screen.
            holder.textView.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    com.readify.app.cn.R.color.core_color_text_3
                )
            )
            holder.textView.textSize = 16f
            holder.textView.paint.isFakeBoldText = false
            holder.itemView.setOnClickListener { onItemClick(holder, value) }
        }

        /**
         * Int.MAX_VALUE items make the wheel look endless. An empty list reports 0, so no position
         * is ever taken mod 0.
         */
        override fun getItemCount(): Int = if (values.isEmpty()) 0 else Int.MAX_VALUE

        private fun onItemClick(holder: TargetViewHolder, value: Int) {
            // The position is read at click time, because the holder may have been rebound since
            // the listener was set. NO_POSITION (row removed or layout pending) is ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClickValue(value, position)
        }

        class TargetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.targetTextTv)
        }
    }

    // endregion

    // region Save / values

    private fun onSaveClick(view: View) {
        saveReadingTarget()
    }

    private fun saveReadingTarget() {
        if (isSaving) return

        // The repository comes from the app container. If the container is not an AppContainer or
        // has no repository, a failure toast is shown and nothing is sent.
        val container = BaseApp.getInstance().getAppContainer() as? AppContainer
        val readerRepository = container?.getReadingStatRepository()
        if (readerRepository == null) {
            Toast.makeText(
                requireContext(),
                com.readify.app.cn.R.string.str_request_failed_please_try_again,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Takes a copy before launching, so the value sent and the value passed to the listener
        // are the same even if the wheel moves during the request.
        val savedTarget = targetValue
        // Tied to the view lifecycle, so the request is cancelled when the dialog's view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            isSaving = true
            setSaveEnabled(false)

            val result = try {
                readerRepository.setTargetReadingTime(savedTarget)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.d(getDialogTag(), "saveReadingTarget failed", e)
                Result.Error(e)
            }

            // The button is enabled again whatever the outcome, so the user can retry after a
            // failure.
            isSaving = false
            setSaveEnabled(true)

            // Any result other than Success, including the Result.Error built above, shows the
            // retry toast and keeps the dialog open.
            if (result is Result.Success<*>) {
                // 成功后把保存后的分钟数回传给调用方再关闭。
                onTargetChanged?.invoke(savedTarget)
                dismiss()
            } else {
                // context is null once the fragment is detached, and then no toast is shown.
                context?.let {
                    Toast.makeText(
                        it,
                        com.readify.app.cn.R.string.str_request_failed_please_try_again,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Splits the minutes into hours and minutes. For example, 45 uses the minutes string, 120 uses
     * the hours string with 2, and 135 uses the hours-and-minutes string with 2 and 15.
     */
    private fun formatTargetText(value: Int): String {
        val hours = value / 60
        val minutes = value % 60
        return when {
            hours == 0 -> getString(com.readify.app.cn.R.string.str_reading_stats_setting_minutes, minutes)
            minutes == 0 -> getString(com.readify.app.cn.R.string.str_reading_stats_setting_hours, hours)
            else -> getString(
                com.readify.app.cn.R.string.str_reading_stats_setting_hours_minutes,
                hours,
                minutes
            )
        }
    }

    /**
     * Passes no preferred position, so the target is looked up near the middle of the virtual
     * list.
     */
    private fun selectTarget(value: Int, animate: Boolean) {
        scrollToValue(value, animate, null)
    }

    /**
     * The animated path glides there. The direct path jumps the row to the centre offset and then
     * posts a restyle, because the new children exist only after the next layout. Neither path
     * writes targetValue.
     */
    private fun scrollToValue(value: Int, animate: Boolean, preferredPosition: Int?) {
        val targetPosition = findNearestValueIndex(value, preferredPosition) ?: return
        if (animate) {
            smoothScrollToPosition(targetPosition)
        } else {
            val offset = computeCenterOffset()
            val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return
            layoutManager.scrollToPositionWithOffset(targetPosition, offset)
            targetPickerRv.post { onScrollSettled() }
        }
    }

    private fun smoothScrollToPosition(position: Int) {
        val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return
        val scroller = TargetSmoothScroller(targetPickerRv.context)
        // Stops any running fling first, so the new scroller is not fighting an earlier scroll.
        targetPickerRv.stopScroll()
        scroller.targetPosition = position
        layoutManager.startSmoothScroll(scroller)
    }

    /** 在 [preferredPosition]（默认列表中部）附近找到显示 [value] 的适配器位置。 */
    private fun findNearestValueIndex(value: Int, preferredPosition: Int?): Int? {
        if (targetValues.isEmpty()) return null
        // A value not on the wheel falls back to the index of 30.
        val valueIndex = targetValues.indexOf(value).takeIf { it >= 0 } ?: targetValues.indexOf(30)
        if (valueIndex < 0) return null

        // Worked example: the anchor Int.MAX_VALUE / 2 = 1073741823 has mod 32 = 31, so for 30
        // minutes (index 1) the base is 1073741793. The candidate 1073741825 lies 2 away from the
        // anchor and is picked. The choice is kept among the base and base ± size, within the item
        // range.
        val anchorPosition = preferredPosition ?: (Int.MAX_VALUE / 2)
        val size = targetValues.size
        val basePosition = anchorPosition - anchorPosition.mod(size) + valueIndex
        return listOf(basePosition, basePosition - size, basePosition + size)
            .filter { it in 0 until Int.MAX_VALUE }
            .minByOrNull { kotlin.math.abs(it - anchorPosition) }
    }

    /**
     * Stops any scroll and posts the jump, so it runs after the layout pass that is pending now.
     */
    private fun recenterPicker() {
        targetPickerRv.stopScroll()
        targetPickerRv.post { restoreTargetPosition() }
    }

    private fun restoreTargetPosition() {
        selectTarget(targetValue, false)
    }

    private fun updateSelectedTarget() {
        // Takes the row the snap helper has centred and stores its wrapped value. If no row is
        // centred, targetValue keeps its old value.
        val position = findSnappedPosition() ?: return
        targetAt(position)?.let { targetValue = it }
    }

    private fun findSnappedPosition(): Int? {
        val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return null
        val centerView = snapHelper.findSnapView(layoutManager) ?: return null
        val position = targetPickerRv.getChildAdapterPosition(centerView)
        return position.takeIf { it != RecyclerView.NO_POSITION }
    }

    private fun computeCenterOffset(): Int {
        // Uses the first height that is known. For example, the 162 dp fallback gives (162 - 54) /
        // 2 = 54 dp, which is the top offset that centres a 54 dp row.
        val pickerHeight = when {
            targetPickerRv.height > 0 -> targetPickerRv.height
            pickerContainer.height > 0 -> pickerContainer.height
            else -> dp2pxResource(requireContext(), 162)
        }
        return (pickerHeight - dp2pxResource(requireContext(), 54)) / 2
    }

    private fun onScrollSettled() {
        updateItemScales()
    }

    /**
     * With maxDistance = 54 dp × 1.6 = 86.4 dp, the centred row gets fraction 1, scale 1, alpha 1
     * and text size 24. A row 54 dp away gets fraction 0.375, scale 0.90, alpha 0.55 and size 19.
     * Rows 86.4 dp or more away drop to 0.84, 0.28 and 16. Text is bold only within 21.6 dp of the
     * centre.
     */
    private fun updateItemScales() {
        val recyclerCenterY = targetPickerRv.height / 2f
        val maxDistance = dp2pxResource(requireContext(), 54) * 1.6f
        val selectedColor = ContextCompat.getColor(
            requireContext(),
            com.readify.app.cn.R.color.core_color_text_1
        )
        val normalColor = ContextCompat.getColor(
            requireContext(),
            com.readify.app.cn.R.color.core_color_text_3
        )

        for (index in 0 until targetPickerRv.childCount) {
            val child = targetPickerRv.getChildAt(index)
            val centerY = child.top + child.height / 2f
            val distance = kotlin.math.abs(centerY - recyclerCenterY)
            val fraction = 1f - (distance / maxDistance).coerceIn(0f, 1f)
            val scale = 0.84f + 0.16f * fraction
            child.scaleX = scale
            child.scaleY = scale
            child.alpha = 0.28f + 0.72f * fraction
            val textView = child.findViewById<TextView>(R.id.targetTextTv)
            textView.setTextColor(ColorMathUtils.blendColors(normalColor, selectedColor, fraction))
            textView.textSize = 16f + 8f * fraction
            textView.paint.isFakeBoldText = fraction > 0.75f
        }
    }

    /**
     * Uses the same wrap as the adapter, so a snapped position maps to the same minutes that row
     * shows.
     */
    private fun targetAt(position: Int): Int? =
        if (targetValues.isEmpty()) null else targetValues[position.mod(targetValues.size)]

    /**
     * Dims the button to 0.7 alpha while it is disabled.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        saveBtn.isEnabled = enabled
        saveBtn.alpha = if (enabled) 1f else 0.7f
    }

    /**
     * Clears the backgrounds first. Dark mode then keeps no edge fades. Light mode fades the top
     * from white to transparent and the bottom from transparent to white, so rows fade out toward
     * the edges.
     */
    private fun applyPickerBackgrounds() {
        val isDarkMode = DarkModeUtil.isSystemDarkMode(requireContext())
        pickerContainer.background = null
        targetPickerRv.background = null
        pickerSelectionOverlay.background = null

        if (isDarkMode) {
            pickerTopFadeView.background = null
            pickerBottomFadeView.background = null
            return
        }

        val pickerBackgroundColor = ContextCompat.getColor(
            requireContext(),
            com.readify.app.cn.R.color.core_color_white
        )
        val transparentPickerBackgroundColor = ColorMathUtils.setAlphaComponent(pickerBackgroundColor, 0)

        pickerTopFadeView.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                pickerBackgroundColor,
                transparentPickerBackgroundColor
            )
        )
        pickerBottomFadeView.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                transparentPickerBackgroundColor,
                pickerBackgroundColor
            )
        )
    }

    // endregion

    private class TargetSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /** A tapped row glides to the wheel's middle, the row that is saved. */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
            (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2

        /**
         * Milliseconds per pixel shrink as density rises. For example, at 440 dpi this is 58 / 440
         * ≈ 0.13 ms per pixel.
         */
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
            58f / displayMetrics.densityDpi
    }

}
