package com.solviria.app.reader.data.multirole.model

// Kind of a multi-role voice plan; NONE means a single voice is used.
enum class MultiRolePlanType {
    NONE,
    SMART,
    CUSTOM,
    ROLES,
    ;

    companion object {
        /** An unknown or missing value means no plan. */
        fun fromValue(value: String?): MultiRolePlanType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NONE
    }
}
