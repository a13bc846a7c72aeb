package com.solviria.reader.nativ.css.override

/** The reading theme that book CSS colours are overridden for. */
enum class Theme { LIGHT, SEPIA, DARK }
