package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.launch

/** The settings dialog's screen lock time page: how long the reader keeps the screen on, the kept choice marked; a touch keeps another. */
class ReaderLockScreenSettingFragment : Fragment(R.layout.fragment_reader_lock_screen_setting) {
    var backClickListener: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.ll_back).setOnClickListener { backClickListener?.invoke() }
        val list = view.findViewById<RecyclerView>(R.id.rv_lock_screen_time)
        list.layoutManager = LinearLayoutManager(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            ReaderPreference.getLockScreenTimeoutMinutesFlow().collect { list.adapter = Choices(it ?: -1) }
        }
    }

    private inner class Choices(private val kept: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = CHOICES.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_reader_lock_screen_time, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val minutes = CHOICES[position]
            holder.itemView.findViewById<TextView>(R.id.tv_lock_screen_time_option).apply {
                text = formatLockScreenTime(minutes)
                setTextColor(context.getColor(if (minutes == kept) R.color.reader_color_lock_screen_selected else com.readify.app.cn.R.color.core_color_text_1))
            }
            holder.itemView.setOnClickListener { lifecycleScope.launch { ReaderPreference.saveLockScreenTimeoutMinutes(minutes) } }
        }
    }

    private companion object {
        /** Follow the system, always on, then limits in minutes. */
        val CHOICES = listOf(-1, 0, 5, 10, 15, 30)
    }
}
