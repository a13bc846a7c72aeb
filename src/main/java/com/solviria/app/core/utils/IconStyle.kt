package com.solviria.app.core.utils

/** System bar icon colour: Dark icons for light bars, Light icons for dark bars. */
enum class IconStyle { Dark, Light }
