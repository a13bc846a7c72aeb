/*
 * Describes a selectable, comparable list entry whose adapter view type is its display mode id.
 */
package app.uistate

import com.solviria.app.data.model.domain.BaseCompareModel
import adapter.ViewTypeItem

interface CompareItemModel : ViewTypeItem, BaseCompareModel {
    val id: Long
    val timestamp: Long
    val isSelected: Boolean
    val name: String
    val progress: Double
    val count: Long
    val displayModeId: Int

    override fun viewType(): Int = displayModeId
}
