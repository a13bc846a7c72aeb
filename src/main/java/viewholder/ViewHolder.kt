package viewholder

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Row holder that looks views up by id once and keeps them. */
class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    fun getView(id: Int): View? = views[id] ?: itemView.findViewById<View>(id)?.also { views.put(id, it) }
}
