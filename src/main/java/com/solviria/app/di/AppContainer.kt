package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.service.ServiceLocator
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.base.di.ThemeContainer
import eventbus.EventBus
import loginstate.LoginStateStore
import loginstate.LoginStateStoreImpl

/** The app's object graph, built once by App. */
class AppContainer private constructor(val appContext: Context) : BaseAppContainer {

    val logTag: String = "AppContainer"

    private val themeContainer = ThemeContainer()

    init {
        // The services that the code looks up by type: the user repository resets the login
        // store through the ServiceLocator, the login pages reach it through the EventBus.
        val loginStateStore = LoginStateStoreImpl()
        ServiceLocator.register(LoginStateStore::class.java, loginStateStore)
        EventBus.subscribe(LoginStateStore::class.java, loginStateStore)
    }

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
