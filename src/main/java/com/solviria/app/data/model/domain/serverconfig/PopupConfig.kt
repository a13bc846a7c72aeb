package com.solviria.app.data.model.domain.serverconfig

/** The home popup the server configures; [isOpen] is its switch. */
data class PopupConfig(
    val id: String,
    val type: Int = 0,
    val isOpen: Boolean = false,
    val imgUrl: String? = null,
    val description: String? = null,
    val link: String? = null,
    val buttonTitle: String? = null,
) {
    companion object {
        /** No popup configured. */
        val NONE = PopupConfig(id = "")
    }

    /** The switch as the home page reads it: 1 open, 0 closed. */
    val switch: Int get() = if (isOpen) 1 else 0
}
