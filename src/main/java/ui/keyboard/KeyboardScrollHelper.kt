/*
 * Animates a container upward so the focused field stays above the soft keyboard, and back to zero
 * when the keyboard hides. Callers register pairs of a focus view and a measuring view first. The
 * first checkAndScroll records each measuring view's bottom on screen and reuses it afterwards.
 * Each call treats the keyboard as visible when its height is above 15% of the screen and stores
 * that for isKeyboardVisible. It then shifts the target by the overlap plus an extra margin.
 */
package ui.keyboard

import android.view.View
import androidx.annotation.DimenRes
import com.blankj.utilcode.util.ScreenUtils
import logging.Logger

class KeyboardScrollHelper {

        private val scrollableViews = ArrayList<ScrollableViewData>()

        /**
         * 标记是否需要重新计算焦点控件的坐标，仅在初次需要计算
         **/
        private var positionsCalculated: Boolean = false

        /**
         * 标记键盘是否弹出
         **/
        private var keyboardVisible = false

        /**
         * Measures only once, so bottoms stay as they were at the first checkAndScroll. Pairs
         * added later keep viewBottom 0, which lies above any keyboard top inside the screen.
         */
        private fun calculateViewBottoms() {
            if(positionsCalculated) {
                return
            }
            scrollableViews.forEach {
                val location = IntArray(2)
                it.viewForCalculateBottom.getLocationOnScreen(location)
                // The top's screen Y plus the height gives the bottom edge in screen coordinates,
                // the same space as keyboardTopY.
                it.viewBottom = location[1] + it.viewForCalculateBottom.height
            }
            positionsCalculated = true
        }


        fun addScrollableView(scrollableViewData: ScrollableViewData) {
            scrollableViews.add(scrollableViewData)
        }

        /**
         * @param targetScrollView 待滚动的目标控件
         * @param currentFocusView 当前键盘弹出时处于聚焦状态的控件
         **/
        fun checkAndScroll(targetScrollView: View, currentFocusView: View?, keyboardHeight: Int, @DimenRes extraScrollDistanceResId: Int) {
            calculateViewBottoms()

            val screenHeight = ScreenUtils.getScreenHeight()
            Logger.d(TAG, "checkAndScroll: keyboardHeight=$keyboardHeight, screenHeight=$screenHeight")

            // 如果键盘高度超过屏幕高度的15%，认为键盘处于弹出状态
            // Check if keyboard is visible
            if (keyboardHeight > screenHeight * 0.15) {
                keyboardVisible = true
                if(currentFocusView == null){
                    return
                }
                val currentFocusViewData = scrollableViews.firstOrNull { it.focusView == currentFocusView }
                if(currentFocusViewData == null){
                    return
                }

                val targetViewBottom = currentFocusViewData.viewBottom
                Logger.d(TAG, "checkAndScroll: targetViewBottom=$targetViewBottom")
                val keyboardTopY = screenHeight - keyboardHeight
                if(targetViewBottom <= keyboardTopY) {
                    return
                }
                // Need to move the view up by at least (targetViewBottom - keyboardTopY)

                // Add an extra margin for better visibility
                val extraMargin = targetScrollView.context.resources.getDimensionPixelSize(extraScrollDistanceResId)  // Extra space above keyboard
                // Example: a screen of 2000, a keyboard of 800 and a bottom at 1300 give an
                // overlap of 800 - 700 = 100, which is the bottom minus the keyboard top. A 40 px
                // margin makes the move 140, applied below as translationY -140.
                val requiredMoveUp = (keyboardHeight - (screenHeight - targetViewBottom)) + extraMargin

                animateTranslationY(targetScrollView, -requiredMoveUp.toFloat())
            } else {
                keyboardVisible = false
                // Reset position when keyboard is hidden
                animateTranslationY(targetScrollView, 0f)
            }
        }


        fun isKeyboardVisible(): Boolean {
            return keyboardVisible
        }

        private fun animateTranslationY(view: View, translationY: Float) {
            // Cancelling first stops any running animation, so a quick second call starts from the
            // current position.
            view.animate().cancel()
            view.animate()
                .translationY(translationY)
                .setDuration(150)
                .start()
        }

        /**
         * Pairs the view whose focus is matched with the view whose bottom must stay visible.
         * Equality and hash use both views and ignore viewBottom.
         */
        class ScrollableViewData(val focusView: View, val viewForCalculateBottom: View) {
            var viewBottom: Int = 0

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ScrollableViewData) return false

                if (focusView != other.focusView) return false
                if (viewForCalculateBottom != other.viewForCalculateBottom) return false

                return true
            }

            override fun hashCode(): Int {
                var result = focusView.hashCode()
                result = 31 * result + viewForCalculateBottom.hashCode()
                return result
            }

            override fun toString(): String {
                return "ScrollableViewData(focusView=$focusView, viewForCalculateBottom=$viewForCalculateBottom)"
            }

        }

        companion object {
            private const val TAG = "KeyboardScrollHelper"

        }
}
