package com.solviria.app.reader.data.multirole.model

// Kind of a multi-role voice plan; NONE means a single voice is used.
enum class MultiRolePlanType {
    NONE,
    SMART,
    CUSTOM,
    ROLES,
}
