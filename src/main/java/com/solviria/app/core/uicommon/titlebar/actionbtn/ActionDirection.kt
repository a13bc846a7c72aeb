package com.solviria.app.core.uicommon.titlebar.actionbtn

/** Which side of the title bar an action sits on. */
enum class ActionDirection { LEFT, RIGHT }
