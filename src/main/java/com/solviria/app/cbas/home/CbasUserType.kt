package com.solviria.app.cbas.home

/** The kind of user the home page-view event reports. */
enum class CbasUserType(val value: String) {
    FREE("free"),
    GUEST("guest"),
}
