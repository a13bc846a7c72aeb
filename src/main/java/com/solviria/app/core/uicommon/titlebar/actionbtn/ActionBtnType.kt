package com.solviria.app.core.uicommon.titlebar.actionbtn

/** The view a title bar action is shown in: an icon or a text. */
enum class ActionBtnType { ICON, TEXT }
