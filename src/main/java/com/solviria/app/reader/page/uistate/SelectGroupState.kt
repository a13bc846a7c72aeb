package com.solviria.app.reader.page.uistate

/** Opens the group picker (preselecting [initSelectGroupId]) or closes it. */
data class SelectGroupState(val isShow: Boolean, val initSelectGroupId: Int? = null)
