package com.solviria.app.reader.page.uistate

/** Shows or closes the popup menu. */
data class MenuPopupState(val isShow: Boolean)
