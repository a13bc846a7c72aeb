package com.solviria.app.reader.utils

import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter.FontActionType
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter.Item

/** Lays the organized fonts out as the font list's rows. */
object FontStateMapper {

    /**
     * The font colour and import rows, the imported fonts, the system fonts, then each downloadable
     * group under its header (a group without a name gets no header).
     */
    fun toAdapterItems(state: FontSelectionUseCase.OrganizedFonts): List<Item> = buildList {
        add(Item.Action(FontActionType.FONT_COLOR))
        add(Item.Action(FontActionType.IMPORT_FONT))
        state.importedFonts.forEach { add(Item.Font(it)) }
        state.systemFonts.forEach { add(Item.Font(it)) }
        state.downloadedFontGroups.forEach { (group, fonts) ->
            if (group.isNotEmpty()) add(Item.Header(group))
            fonts.forEach { add(Item.Font(it)) }
        }
    }
}
