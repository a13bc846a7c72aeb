/*
 * Shows the user's cloned voices as a list that refills each time the view model's voice flow
 * emits. observeViewModel builds the row actions from ValneTroService and attaches an adapter that
 * reads the shared rows field. It then collects viewModel.voices in lifecycleScope, maps each
 * CloneVoice to a row state, toggles the blank view and redraws the whole list. Rows are swapped
 * as a whole list and never edited in place.
 */
package com.solviria.feature.valnetro.impl.page.myvoice

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.service.ServiceLocator
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.R
import kotlinx.coroutines.launch
import navigation.NavigationRequest
import valnetro.MyVoiceItemParams
import valnetro.MyVoiceItemUiState
import valnetro.ValneTroActions
import valnetro.ValneTroService

/** The user's cloned voices: each row renames or deletes its voice, asked through the page's dialogs. */
class MyVoicesActivity : BaseVMActivity<ViewDataBinding, MyVoicesViewModel>(R.layout.activity_my_voices) {

    /**
     * The adapter's only data; replaced on each emission and followed by notifyDataSetChanged, so
     * count and binds read the same list.
     */
    private var rows: List<MyVoiceItemUiState> = emptyList()

    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        ServiceLocator.get(ValneTroService::class.java).createViewModelFactory(extra)

    override fun initView() = Unit

    @SuppressLint("NotifyDataSetChanged")
    override fun observeViewModel() {
        // Built once; actions.uiState turns each voice into a row whose rename and delete handlers
        // come from these actions.
        val actions = ValneTroActions(ServiceLocator.get(ValneTroService::class.java).createActions(MyVoiceItemParams(viewModel, false) {}))
        val list = findViewById<RecyclerView>(R.id.myVoicesRecyclerView).apply { layoutManager = LinearLayoutManager(context) }
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_voices, parent, false)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // position stays within rows because getItemCount returns rows.size and rows
                // changes only right before the full redraw.
                val row = rows[position]
                holder.itemView.findViewById<TextView>(R.id.titleTv).text = row.name
                // Listeners are set again on every bind, so a recycled view acts on the row now
                // bound to it.
                holder.itemView.findViewById<View>(R.id.editLayout).setOnClickListener { row.onRenameClick() }
                holder.itemView.findViewById<View>(R.id.deleteLayout).setOnClickListener { row.onDeleteClick() }
            }
        }
        // Collection runs in the activity's lifecycle scope and so stops when the activity is
        // destroyed.
        lifecycleScope.launch {
            viewModel.voices.collect { voices: List<CloneVoice> ->
                rows = voices.map(actions::uiState)
                // The blank view shows exactly when the list is empty, e.g. 0 voices gives VISIBLE
                // and 3 gives GONE.
                findViewById<View>(R.id.blankView).visibility = if (voices.isEmpty()) View.VISIBLE else View.GONE
                // The list is replaced without a diff, so the whole data set is redrawn; this is
                // why the lint check is suppressed above.
                list.adapter?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        fun launcher() = NavigationRequest(MyVoicesActivity::class.java)
    }
}
