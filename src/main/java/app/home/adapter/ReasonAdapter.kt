/*
 * Shows reasons as a single-choice list in which one entry can be an "other" option with a
 * free-text field limited to 50 characters. The selected index and the typed text live in the
 * adapter rather than in the items. Each bind pushes them into the view holder, and the holder
 * sends edits back through a callback. Every selection change or text change calls
 * onSelectionChanged, so the host can read selectedBaseReason, submittedOtherInput and
 * isSubmitEnabled again.
 */
package app.home.adapter

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import action.Action
import app.ui.binding.ItemReasonBinding
import com.solviria.app.R

class ReasonAdapter(
    private val showOtherInput: Boolean,
    private val onSelectionChanged: Action<Unit>
) : ListAdapter<ReasonAdapter.Item, ReasonAdapter.ViewHolder>(diffCallback) {

    /**
     * titleRes is the identity used for diffing; isOther marks the entry that can show the text
     * field.
     */
    data class Item(
        val iconRes: Int,
        val titleRes: Int,
        val baseReason: Int,
        val isOther: Boolean = false
    )

    class ViewHolder(private val binding: ItemReasonBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The watcher is attached only once in init, so each bind swaps this lambda to point the
         * watcher at the adapter's current handler.
         */
        private var onOtherInputChanged: ((String) -> Unit)? = null

        init {
            // 字符限制
            binding.etOtherInput.filters = arrayOf(InputFilter.LengthFilter(50))
            
            // 输入监听
            binding.etOtherInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable is reported as an empty string.
                    onOtherInputChanged?.invoke(s?.toString() ?: "")
                }
            })
        }

        fun bind(
            item: Item,
            isSelected: Boolean,
            showOtherInput: Boolean,
            otherInputText: String,
            onOtherInputChanged: (String) -> Unit,
            onItemClick: Action<Unit>
        ) {
            this.onOtherInputChanged = onOtherInputChanged

            // 设置图标
            binding.ivIcon.setImageResource(item.iconRes)
            
            // 设置标题
            binding.tvTitle.setText(item.titleRes)
            
            // 设置选中状态图标
            val iconRes = if (isSelected) R.drawable.ic_checked else R.drawable.ic_onboarding_source_unselected
            binding.ivRadio.setImageResource(iconRes)

            // 设置其他选项输入框显示
            val showInput = showOtherInput && item.isOther && isSelected
            binding.etOtherInput.visibility = if (showInput) View.VISIBLE else View.GONE
            
            // 只在文本不同时才设置
            if (binding.etOtherInput.text.toString() != otherInputText) {
                binding.etOtherInput.setText(otherInputText)
                binding.etOtherInput.setSelection(otherInputText.length)
            }
            // The character counter appears and disappears with the field.
            binding.tvInputCount.visibility = binding.etOtherInput.visibility

            // 点击事件
            binding.llReasonItem.setOnClickListener { onItemClick.invoke() }
        }
    }

    /**
     * -1 means nothing is selected; getOrNull then yields null, so selectedBaseReason is null and
     * submitting is disabled.
     */
    private var selectedPosition = -1
    /**
     * A single text value is shared by all rows and is pushed into every holder's field, including
     * hidden ones.
     */
    private var otherInputText: String = ""

    /**
     * 获取当前选中的基础原因
     */
    val selectedBaseReason: Int?
        get() = currentList.getOrNull(selectedPosition)?.baseReason

    /**
     * 获取提交用的其他原因输入
     */
    val submittedOtherInput: String
        get() = otherInputText.trim().takeIf { currentList.getOrNull(selectedPosition)?.isOther == true }.orEmpty()

    /**
     * 检查是否可以提交
     */
    val isSubmitEnabled: Boolean
        get() {
            val currentSelection = currentList.getOrNull(selectedPosition) ?: return false
            // Example: a selected ordinary reason returns true. A selected "other" entry with
            // showOtherInput set and blank text returns false until the user types something that
            // is not blank.
            return !showOtherInput || !currentSelection.isOther || otherInputText.isNotBlank()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemReasonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val isSelected = position == selectedPosition
        holder.bind(
            item = item,
            isSelected = isSelected,
            showOtherInput = showOtherInput,
            otherInputText = otherInputText,
            onOtherInputChanged = { text ->
                otherInputText = text
                onSelectionChanged.invoke()
            },
            onItemClick = {
                if (selectedPosition != position) {
                    selectItem(position)
                }
            }
        )
    }

    /**
     * 选中指定位置的项目
     */
    fun selectItem(position: Int) {
        val previousSelected = selectedPosition
        selectedPosition = position
        // The old row is redrawn to clear its check mark, but only when one existed, because -1 is
        // not a valid adapter position.
        if (previousSelected != -1) {
            notifyItemChanged(previousSelected)
        }
        notifyItemChanged(selectedPosition)
        onSelectionChanged.invoke()
    }

    private companion object ReasonAdapterCompanion {
        private val diffCallback = object : DiffUtil.ItemCallback<Item>() {
            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = 
                oldItem == newItem

            // Items with the same titleRes count as the same item, so two entries that share a
            // title resource are treated as one by the diff.
            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean = 
                oldItem.titleRes == newItem.titleRes
        }
    }
}
