package com.solviria.app.core.base.activity.pagestate

/** Which layer of the base page shows. */
enum class PageState { NORMAL, LOADING, EMPTY, ERROR }
