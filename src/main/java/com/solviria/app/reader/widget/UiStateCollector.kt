/*
 * Forwards each emitted preferences state to the settings fragment so its editors match it;
 * observeUiState collects with it.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector
import uistate.SettingItem
import uistate.UserPreferencesUiState

internal class UiStateCollector(
    private val fragment: SettingsMainFragment,
) : FlowCollector<UserPreferencesUiState<out SettingItem.Entry<*>>> {
    override suspend fun emit(value: UserPreferencesUiState<out SettingItem.Entry<*>>) {
        fragment.syncEditorState(value)
    }
}
