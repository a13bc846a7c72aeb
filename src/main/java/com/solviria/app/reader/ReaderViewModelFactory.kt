/*
 * Creates the reader screens' view models for ViewModelProvider by matching the requested class
 * against a fixed set of types. Only the multi-role dialogue configuration model receives the
 * application context.
 */
package com.solviria.app.reader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.language.LanguageSelectViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigViewModel
import com.solviria.app.reader.widget.note.NoteViewModel

class ReaderViewModelFactory(
    private val extra: Any?,
    private val appContext: Context
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order with isAssignableFrom, so a request for a supertype such as
        // BaseViewModel matches the first branch and gets a ReaderViewModel. Unlisted classes
        // throw.
        val viewModel: BaseViewModel = when {
            modelClass.isAssignableFrom(ReaderViewModel::class.java) -> ReaderViewModel()
            modelClass.isAssignableFrom(LanguageSelectViewModel::class.java) -> LanguageSelectViewModel()
            modelClass.isAssignableFrom(MultiRoleDialogueConfigViewModel::class.java) -> MultiRoleDialogueConfigViewModel(
                appContext
            )
            modelClass.isAssignableFrom(NoteViewModel::class.java) -> NoteViewModel()
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
        // Each branch builds an instance assignable to modelClass, which is why this cast holds.
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }


}
