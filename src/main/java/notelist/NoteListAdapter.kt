/*
 * Binds note-list rows to one of three data-binding layouts, using each row's layout resource as
 * its view type. Callers pass rows, the select flag, a selection predicate and click and delete
 * callbacks through setters; the flag and predicate setters only store values, so rows show them
 * after the next rebind, such as setItems. onBindViewHolder fills a row's text, then wires its
 * check view, its delete view and its tap, which differ per layout.
 */
package notelist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.reader.databinding.ChapterTitleBaseBinding
import app.reader.databinding.ItemDialogNoteListBinding
import app.reader.databinding.QuoteCardBaseBinding
import com.solviria.app.reader.R

/**
 * Chapter headers, notes and underlines. In select mode a tap hands the item to the click callback
 * and shows its check; otherwise it runs the item's own action.
 */
class NoteListAdapter : RecyclerView.Adapter<NoteListAdapter.Holder>() {

    class Holder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<NoteListItem> = emptyList()
    private var selectMode = false
    private var isSelected: (NoteListItem) -> Boolean = { false }
    private var onItemClick: (NoteListItem) -> Unit = {}
    private var onItemDelete: (NoteListItem) -> Unit = {}

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<NoteListItem>) {
        items = list
        notifyDataSetChanged()
    }

    fun submitList(list: List<NoteListItem>) = setItems(list)

    fun setSelectMode(enabled: Boolean) {
        selectMode = enabled
    }

    fun setSelectionMode(enabled: Boolean) = setSelectMode(enabled)

    fun setSelectedChecker(checker: (NoteListItem) -> Boolean) {
        isSelected = checker
    }

    fun setIsSelectedPredicate(predicate: (NoteListItem) -> Boolean) = setSelectedChecker(predicate)

    fun setOnItemClick(listener: (NoteListItem) -> Unit) {
        onItemClick = listener
    }

    fun setOnItemDelete(listener: (NoteListItem) -> Unit) {
        onItemDelete = listener
    }

    override fun getItemCount(): Int = items.size

    /**
     * onCreateViewHolder inflates viewType as the layout id, so this mapping picks the binding;
     * any row that is neither header nor underline is drawn as a note and is cast to NoteItem when
     * bound.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ChapterHeaderItem -> R.layout.item_dialog_note_chapter
        is UnderlineItem -> R.layout.item_dialog_underline_list
        else -> R.layout.item_dialog_note_list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val binding = holder.binding
        // Header rows get no check, delete view or tap handling.
        if (binding is ChapterTitleBaseBinding) {
            binding.chapterText.text = (item as ChapterHeaderItem).chapter
            return
        }
        // For an underline the selection icon acts as the check and the more-touch area as the
        // delete view, and the more icon hides in select mode.
        val (check, delete) = when (binding) {
            is ItemDialogNoteListBinding -> {
                val note = item as NoteItem
                binding.quoteTv.text = note.text
                binding.noteTv.text = note.comment
                binding.ivChecked to binding.deleteIv
            }
            is QuoteCardBaseBinding -> {
                binding.quoteTv.text = (item as UnderlineItem).text
                binding.moreIv.visibility = if (selectMode) View.GONE else View.VISIBLE
                binding.selectionIv to binding.moreTouchView
            }
            else -> return
        }
        val action = when (item) {
            is NoteItem -> item.clickAction
            is UnderlineItem -> item.clickAction
            else -> return
        }
        check.visibility = if (selectMode) View.VISIBLE else View.GONE
        // The check is marked only in select mode, so a predicate that still answers true does not
        // show outside it.
        check.isSelected = selectMode && isSelected(item)
        delete.visibility = if (selectMode) View.GONE else View.VISIBLE
        delete.setOnClickListener { onItemDelete(item) }
        binding.root.setOnClickListener {
            if (selectMode) {
                onItemClick(item)
                // A tap in select mode only reports the item; rebinding its current position then
                // redraws the check from the predicate.
                notifyItemChanged(holder.bindingAdapterPosition)
            } else {
                action()
            }
        }
    }
}
