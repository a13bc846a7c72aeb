package com.solviria.app.cbas.home

/** The shelf layout as the home events report it. */
enum class DisplayMode(val value: String) {
    LIST("list"),
    GRID("grid");

    override fun toString() = value
}
