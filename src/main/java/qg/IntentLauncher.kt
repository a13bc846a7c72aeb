package qg

/** The page starter under the router's name. */
typealias IntentLauncher = uistate.IntentLauncher
