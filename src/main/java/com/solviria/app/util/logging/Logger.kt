package com.solviria.app.util.logging

/** The app's logger, as some reader code names it. */
typealias Logger = logging.Logger
