/*
 * Renders library groups as single-choice rows and tracks the selected group id. Each bind colours
 * the row, the text and both icons by comparing the row's group id with the stored selection.
 * Because of that, every selection change is followed by notifyDataSetChanged, which redraws all
 * rows and removes the old highlight. A row click, or setSelectedGroupId with a non-null id,
 * stores the id and then reports it through listener. clearSelection resets the selection without
 * reporting anything.
 */
package com.solviria.app.page.home.dialog

import adapter.BaseAdapter
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.binding.ItemHomeSelectGroupBinding
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClickListener
import com.solviria.app.data.model.domain.group.LibraryGroupInfo

/**
 * When hideBottomLine is true, only the last row loses its divider. When it is false, the adapter
 * never touches the divider's visibility, so the layout's default applies.
 */
class GroupSelectAdapter(
    private val hideBottomLine: Boolean
) : BaseAdapter<LibraryGroupInfo, ItemHomeSelectGroupBinding>(R.layout.item_home_select_group) {

    interface OnGroupSelectedListener {
        fun onGroupSelected(groupId: Int)
    }

    private var selectedGroupId: Int? = null
    var listener: OnGroupSelectedListener? = null

    override fun bindItem(binding: ItemHomeSelectGroupBinding, item: LibraryGroupInfo, position: Int) {
        binding.tvGroupName.setText(item.name)

        val groupId = item.groupId
        val isSelected = selectedGroupId == groupId

        val context = binding.root.context
        binding.llSelectGroupRoot.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (isSelected) com.readify.app.cn.R.color.core_color_item_select_bg else com.readify.app.cn.R.color.core_color_item_unselect_bg
            )
        )
        binding.tvGroupName.setTextColor(
            ContextCompat.getColor(
                context,
                if (isSelected) com.readify.app.cn.R.color.core_color_item_text_select else com.readify.app.cn.R.color.core_color_item_text_unselect
            )
        )
        binding.ivCheck.setImageResource(if (isSelected) R.drawable.ic_checked else com.readify.app.cn.R.drawable.ic_not_check)
        binding.ivSelectIcon.setImageResource(if (isSelected) R.drawable.ic_select_group_selected else R.drawable.ic_select_group_not_select)
        if(hideBottomLine) {
            // Both branches set visibility because rows are recycled: a view that was last before
            // can be rebound at another position and needs its divider back.
            if(position == itemCount -1) {
                binding.vBottomLine.visibility = View.GONE
            }else{
                binding.vBottomLine.visibility = View.VISIBLE
            }
        }

        binding.llSelectGroupRoot.setDebouncedClickListener { view ->
            onItemClick(item, view)
        }
    }

    /**
     * Clicking a row that is already selected keeps it selected and reports it to the listener
     * again; a click never deselects.
     */
    private fun onItemClick(item: LibraryGroupInfo, view: View) {
        selectedGroupId = item.groupId
        notifyDataSetChanged()
        listener?.onGroupSelected(item.groupId)
    }

    fun clearSelection() {
        selectedGroupId = null
        notifyDataSetChanged()
    }
    //获取选中的
    fun getSelectedGroupId(): Int? = selectedGroupId

    //设置选中的，并传递变量设置确定按钮状态
    fun setSelectedGroupId(groupId: Int?) {
        selectedGroupId = groupId
        notifyDataSetChanged()
        groupId?.let {
            listener?.onGroupSelected(it)
        }
    }
}
