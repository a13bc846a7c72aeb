package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.base.di.ThemeContainer

/** The app's object graph, built once by App. */
class AppContainer private constructor(val appContext: Context) : BaseAppContainer {

    val logTag: String = "AppContainer"

    private val themeContainer = ThemeContainer()

    override fun getThemeContainer(): ThemeContainer = themeContainer

    /** View models without constructor arguments; the pages' own cases come with their repositories. */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.getDeclaredConstructor().newInstance()
        }

    companion object {
        fun create(appContext: Context): AppContainer = AppContainer(appContext)
    }
}
