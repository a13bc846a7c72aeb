/*
 * Shows the outcome of a sensitive-content check on books as a bottom-anchored dialog and lets the
 * user share the books that passed. The two book lists come from the arguments bundle written by
 * newInstance and are read lazily on first use in bindViews. bindViews fills the title and a
 * coloured summary from the list sizes, shows only the failed books in a two-column grid, and
 * wires the buttons. Share hands the passing books to the callback from setShareCallback when
 * there are any, then dismisses.
 */
package com.solviria.app.reader.widget

import adapter.RecyclerAdapter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.solviria.app.core.extensions.setOnSafeClick as click
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.uicommon.widget.MaxHeightLayout
import com.solviria.app.reader.BR
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.toShareBookUiState
import com.solviria.app.resource.R
import com.vip.list.util.applyLayoutManager
import com.vip.list.util.decorate
import com.vip.list.util.grid
import com.vip.list.util.setup
import app.reader.databinding.SensitiveBooksDialogBaseBinding
import decoration.SpaceItemDecoration
import telsaria.TelsaRiaData
import uistate.ShareBookUiState

/**
 * 敏感内容检查结果对话框
 * 显示检查通过与受限的书籍数量，并提供分享功能
 */
class SensitiveCheckResultDialog : BaseBindingDialog<SensitiveBooksDialogBaseBinding>() {

    // Kotlin相关懒加载属性
    private val successBooks: List<ShareBook> by lazy { loadSuccessBooks() }
    /**
     * Both lists load on first access, which happens in bindViews after the arguments are
     * attached.
     */
    private val failedBooks: List<ShareBook> by lazy { loadFailedBooks() }
    private lateinit var sensitiveBooksAdapter: RecyclerAdapter<ShareBookUiState>

    // 分享回调函数
    private var shareCallback: ((List<ShareBook>) -> Unit)? = null

    override fun getLayoutResId(): Int = com.solviria.app.reader.R.layout.dialog_share_sensitive_check

    private var config: TelsaRiaData = TelsaRiaData()

    override fun getDialogConfig(): TelsaRiaData = config

    override fun setupWindow() {

        // Back press and outside taps may close the dialog; neither calls the share callback.
        isCancelable = true

        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            // 设置动画
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }

    }

    override fun bindViews() {
        binding.titleText.text = buildStatusText() ?: ""
        binding.descText.text = buildSummaryText() ?: ""

        setupRecyclerView()

        // With nothing shareable, only one button remains, relabelled; tapping it just dismisses
        // because onShareClick skips the callback for an empty list.
        if (successBooks.isEmpty()) {
            binding.btnCancel.visibility = View.GONE
            binding.btnShare.text = context?.getString(R.string.str_got_it)
        }

        binding.btnCancel.click { onCancelClick(it) }
        binding.btnShare.click { onShareClick(it) }
    }

    private fun onCancelClick(view: View) {
        // 关闭对话框
        dismiss()
    }

    private fun onShareClick(view: View) {
        // 执行分享操作
        if (successBooks.isNotEmpty()) {
            shareCallback?.invoke(successBooks)
        }

        // 关闭对话框
        dismiss()
    }

    // === 数据加载方法 ===

    private fun loadSuccessBooks(): List<ShareBook> {
        // requireArguments throws if no bundle was set; a bundle that lacks the key yields an
        // empty list.
        return requireArguments().getParcelableArrayList<ShareBook>(ARG_SUCCESS_BOOKS) ?: emptyList()
    }

    private fun loadFailedBooks(): List<ShareBook> {
        return requireArguments().getParcelableArrayList<ShareBook>(ARG_FAILED_BOOKS) ?: emptyList()
    }

    private fun buildSummaryText(): CharSequence? {
        val stringBuilder = SpannableStringBuilder()

        val successCount = successBooks.size
        val failCount = failedBooks.size

        // One restricted book and no successes gets a single plain sentence with no coloured
        // counts.
        if (successCount == 0 && failCount == 1) {
            return context?.getString(R.string.str_file_restricted)
        }

        context?.let { ctx ->
            // 成功数量文本
            if (successCount > 0) {
                val successText = ctx.getString(R.string.str_file_processed_success_num, successCount)
                val startIndex = stringBuilder.length
                stringBuilder.append(successText)
                // The count is located by searching the formatted string for its digits, and the
                // span is shifted by the builder's prior length. For example, if the builder
                // already holds 12 chars and the count 3 sits at index 5, positions 17 to 18 are
                // coloured.
                val startNumber = successText.indexOf(successCount.toString())
                stringBuilder.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            ctx,
                            com.solviria.app.core.R.color.core_color_12D079
                        )
                    ),
                    startIndex + startNumber,
                    startIndex + startNumber + successCount.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // 失败数量文本
            val failText = ctx.getString(R.string.str_file_restricted_num, failCount)
            // The failure line is appended even when failCount is 0, so a fully successful check
            // still shows a zero restricted count.
            val startIndex = stringBuilder.length
            stringBuilder.append(failText)
            val startNumber = failText.indexOf(failCount.toString())
            stringBuilder.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(ctx, com.solviria.app.core.R.color.core_color_F53F3F)),
                startIndex + startNumber,
                startIndex + startNumber + failCount.toString().length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

        }

        // If context is null, the builder comes back empty and bindViews shows an empty
        // description.
        return stringBuilder
    }

    // ==================== 敏感词检查结果标题 ====================
    private fun buildStatusText(): String? {
        return if (successBooks.isEmpty()) {
            context?.getString(R.string.str_generate_share_failed)
        } else {
            context?.getString(R.string.str_some_shareable)
        }
    }

    private fun setupRecyclerView() {
        val recyclerView = binding.rvSensitiveBooks.grid(2)

        val spacing = requireContext().dpToPx(20)
        // The spacing is 20dp converted to pixels for the decoration, and the adapter is
        // configured with a single item layout bound to BR.item.
        sensitiveBooksAdapter = recyclerView.decorate(SpaceItemDecoration(0, spacing)).setup {
            configureAdapter(this)
        }
        // Only restricted books are listed; passing books appear only as a count.
        sensitiveBooksAdapter.setItems(failedBooks.map { it.toShareBookUiState() } as MutableList<ShareBookUiState>)

        val layoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // A lone item spans both columns so it is not squeezed into the left half;
                    // with two or more items each takes one column.
                    return if (sensitiveBooksAdapter.itemCount == 1) 2 else 1
                }
            }
        }
        // This layout manager is applied after the adapter so that the grid uses the span lookup
        // above.
        binding.rvSensitiveBooks.applyLayoutManager(layoutManager)
    }

    private fun configureAdapter(adapter: RecyclerAdapter<ShareBookUiState>) {
        adapter.addLayout(com.solviria.app.reader.R.layout.item_share_book, BR.item)
    }

    /**
     * 设置分享回调
     * @param callback 接收成功的书籍列表，执行分享操作
     */
    fun setShareCallback(callback: ((List<ShareBook>) -> Unit)?) {
        this.shareCallback = callback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 获取最大高度
        val maxHeight = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_600)
        // 调用自定义View设置最大高度
        val maxContainer = view.findViewById<MaxHeightLayout>(com.solviria.app.reader.R.id.maxContainer)
        maxContainer.setMaxHeightPx(maxHeight)
    }
    companion object {
        private const val ARG_SUCCESS_BOOKS = "success_books"
        private const val ARG_FAILED_BOOKS = "failed_books"

        fun newInstance(
            successBooks: ArrayList<ShareBook>,
            failedBooks: ArrayList<ShareBook>
        ): SensitiveCheckResultDialog {
            return SensitiveCheckResultDialog().apply {
                arguments = Bundle().apply {
                    // The keys must match those read by loadSuccessBooks and loadFailedBooks.
                    putParcelableArrayList(ARG_SUCCESS_BOOKS, successBooks)
                    putParcelableArrayList(ARG_FAILED_BOOKS, failedBooks)
                }
            }
        }
    }



    /** Runs when the dialog is dismissed (see [setOnDismissListener]). */
    var onDismissCallback: (() -> Unit)? = null
        set(value) {
            field = value
            // Each assignment registers a lambda that captures this value, so assigning null
            // leaves a listener that does nothing.
            setOnDismissListener { value?.invoke() }
        }
}
