package menu

/** The reader menu's event: the share-image generation state. */
typealias ReaderMenuEvent = share.GenerateShareState
