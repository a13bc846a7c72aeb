package com.solviria.app.reader.page

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import bg.ReaderCallbacks
import com.solviria.app.reader.widget.CatalogueDialog
import kotlinx.coroutines.launch
import util.holder.ConsumableHolder
import org.readium.r2.navigator.OverflowableNavigator
import vk.SensitiveCheckState

/**
 * 视觉型阅读器的基类。
 */
abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var barsVisible = false

    private var isBookmarkVisible = false

    private var isPlayingHere = false

    // ==================== 目录/Dialog ====================
    private var catalogueDialog: CatalogueDialog? = null

    private lateinit var intentLauncher: ActivityResultLauncher<Intent>

    // ==================== LiveData 观察 ====================

    private fun observeViewModel() {

        // 观察分享结果，交给 showSensitiveCheckResult 处理
        viewModel.shareResult.observe(viewLifecycleOwner, Observer(::onShareResult))

    }

    private fun onShareResult(holder: ConsumableHolder<SensitiveCheckState>) {
        // A holder without a state is ignored, so no result is shown.
        val state = holder.peek() ?: return
        showSensitiveCheckResult(state.successBooks, state.failedBooks, state.actionAfterClickShareBtn)
    }

    companion object {
        /** 按阅读时长（分钟）分桶，返回区间标签。 */
        private fun bucketLabel(durationMinutes: Long): String = when {
            // Upper bounds are inclusive, so 5 gives "(1,5]" and 61 gives ">60". Zero and negative
            // durations also land in "(0,1]".
            durationMinutes <= 1 -> "(0,1]"
            durationMinutes <= 5 -> "(1,5]"
            durationMinutes <= 10 -> "(5,10]"
            durationMinutes <= 20 -> "(10,20]"
            durationMinutes <= 30 -> "(20,30]"
            durationMinutes <= 40 -> "(30,40]"
            durationMinutes <= 50 -> "(40,50]"
            durationMinutes <= 60 -> "(50,60]"
            else -> ">60"
        }
    }

    private fun observeBookmarkPresentationMode() {
        // Only navigators that are OverflowableNavigator are observed. Other navigators skip this.
        val overflowableNavigator = navigator as? OverflowableNavigator ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts each time the view reaches STARTED and is cancelled when it drops
            // below. Being tied to the view lifecycle, it ends when the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectBookmarkPresentationMode(overflowableNavigator, this@VisualReaderFragment)
            }
        }
    }
}
