package com.solviria.app.core.env

/** The server environment the app works against; each keeps its own stores and databases. */
enum class Environment(val suffix: String) {
    PRODUCTION(""),
    TEST("_test"),
    DEVELOP("_dev"),
}
