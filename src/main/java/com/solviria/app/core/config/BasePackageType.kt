package com.solviria.app.core.config

/** The store package the app is built for. */
enum class BasePackageType(val code: String) {
    CN("cn"),
    GLOBAL("global");

    companion object {
        /** Unknown codes fall back to GLOBAL. */
        fun from(code: String): BasePackageType =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: GLOBAL
    }
}
