package menu

/** The highlight menu's event: the sensitive-text check of a selection. */
typealias HighlightMenuEvent = share.SensitiveCheckState
