package appstate

/** The reader's app-wide state under the relayout listener's name. */
typealias AppState = state.AppState
