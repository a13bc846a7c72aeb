package com.solviria.app.core.base.di

import androidx.lifecycle.ViewModelProvider

/** What the base pages need from the app's container. */
interface BaseAppContainer {
    fun getThemeContainer(): ThemeContainer

    /** The factory that builds a page's view model; [extra] is the page's own argument. */
    fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory
}
