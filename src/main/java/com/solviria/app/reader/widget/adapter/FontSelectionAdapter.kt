package com.solviria.app.reader.widget.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ReaderFont

/**
 * The reader's font list: group headers, fonts (selected, downloadable with progress, imported with
 * a more menu) and the import / font colour rows.
 */
class FontSelectionAdapter(
    private val onAction: (FontActionType) -> Unit,
    private val onFontClick: (ReaderFont) -> Unit,
    private val onDownloadClick: (ReaderFont) -> Unit,
    private val onMoreClick: (ReaderFont, View) -> Unit,
    private val downloadProgress: (String) -> Float?,
    private val isDownloading: (String) -> Boolean,
    private val isNightTheme: () -> Boolean,
    private val fontColor: () -> Int,
) : RecyclerView.Adapter<FontSelectionAdapter.Holder>() {

    enum class FontActionType { IMPORT_FONT, FONT_COLOR }

    sealed class Item {
        data class Header(val title: String) : Item()
        data class Font(val font: ReaderFont) : Item()
        data class Action(val type: FontActionType) : Item()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<Item> = emptyList()
    private var selectedFontFamily: String? = null

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<Item>) {
        items = list
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedFontFamily(fontFamily: String) {
        selectedFontFamily = fontFamily
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is Item.Header -> R.layout.item_font_group_header
        else -> R.layout.item_font_selection
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is Item.Header -> view.findViewById<TextView>(R.id.tv_font).text = item.title
            is Item.Action -> bindAction(view, item.type)
            is Item.Font -> bindFont(view, item.font)
        }
    }

    private fun bindAction(view: View, type: FontActionType) {
        val name = view.findViewById<TextView>(R.id.tv_font_name)
        name.setText(
            if (type == FontActionType.IMPORT_FONT) com.solviria.app.resource.R.string.str_import_font
            else com.solviria.app.resource.R.string.str_font_color
        )
        name.setTextColor(if (type == FontActionType.FONT_COLOR) fontColor() else textColor())
        name.isSelected = false
        view.findViewById<TextView>(R.id.progressBar).visibility = View.GONE
        view.findViewById<ImageView>(R.id.iv_download_arrow).visibility = View.GONE
        view.findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
        view.setOnClickListener { onAction(type) }
    }

    private fun bindFont(view: View, font: ReaderFont) {
        val name = view.findViewById<TextView>(R.id.tv_font_name)
        name.text = font.fontName
        name.setTextColor(textColor())
        name.isSelected = font.fontFamily == selectedFontFamily
        // Downloads are keyed by the server's font id.
        val fontId = font.serverId.toString()
        val downloading = isDownloading(fontId)
        val needsDownload = font.source == ReaderFont.Source.SERVER && !font.isDownloaded
        view.findViewById<TextView>(R.id.progressBar).apply {
            visibility = if (downloading) View.VISIBLE else View.GONE
            text = "${((downloadProgress(fontId) ?: 0f) * 100).toInt()}%"
        }
        view.findViewById<ImageView>(R.id.iv_download_arrow).apply {
            visibility = if (needsDownload && !downloading) View.VISIBLE else View.GONE
            setOnClickListener { onDownloadClick(font) }
        }
        view.findViewById<ImageView>(R.id.iv_more).apply {
            visibility = if (font.source == ReaderFont.Source.IMPORTED) View.VISIBLE else View.GONE
            setOnClickListener { onMoreClick(font, it) }
        }
        view.setOnClickListener { if (needsDownload) onDownloadClick(font) else onFontClick(font) }
    }

    private fun textColor(): Int = if (isNightTheme()) Color.LTGRAY else Color.DKGRAY
}
