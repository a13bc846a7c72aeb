/*
 * Shows a list of locales as text rows, each named in its own language, and marks the chosen
 * locale with a check and a purple colour. Both submitList and setSelectedLanguage replace their
 * state and then redraw every row. A tap on a row passes that row's locale to the click listener,
 * if one is set.
 */
package com.solviria.app.reader.page.language

import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/** The reading languages, each by its own name; the chosen one marked. */
class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LanguageHolder>() {

    fun interface LanguageClickListener {
        fun onLanguageClick(languageCode: Locale)
    }

    private var languages: List<Locale> = emptyList()
    private var selected: Locale? = null
    private var clickListener: LanguageClickListener? = null

    fun submitList(list: List<Locale>) {
        languages = list
        notifyDataSetChanged()
    }

    /**
     * A locale that is not in the list is kept, but no row shows as marked.
     */
    fun setSelectedLanguage(locale: Locale?) {
        selected = locale
        notifyDataSetChanged()
    }

    /** The chosen language's row, or null when it is not in the list. */
    fun getSelectedPosition(): Int? = selected?.let { languages.indexOf(it) }?.takeIf { it >= 0 }

    fun setClickListener(listener: LanguageClickListener) {
        clickListener = listener
    }

    override fun getItemCount(): Int = languages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageHolder {
        val text = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Converts 16dp to pixels for the current screen, dropping any fraction.
            val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            setPadding(pad, pad, pad, pad)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return LanguageHolder(text)
    }

    override fun onBindViewHolder(holder: LanguageHolder, position: Int) {
        val locale = languages[position]
        // Uses Locale equality, so a locale with the same language but another country does not
        // match.
        val isSelected = locale == selected
        holder.text.text = if (isSelected) "✓ ${locale.getDisplayName(locale)}" else locale.getDisplayName(locale)
        holder.text.setTextColor(if (isSelected) SELECTED_COLOR else Color.DKGRAY)
        // The listener is set again on each bind, so a recycled row reports its current locale.
        holder.text.setOnClickListener { clickListener?.onLanguageClick(locale) }
    }

    class LanguageHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private companion object {
        val SELECTED_COLOR = Color.rgb(0x87, 0x31, 0xFF)
    }
}
