package navigation

/** The page starter under the accessor's name. */
typealias IntentLauncher = uistate.IntentLauncher
