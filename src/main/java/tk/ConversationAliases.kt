package tk

/** The AI conversation's rows, as the reader dialogs import them (the bindings use `model`). */
typealias ConversationMessage = model.ConversationMessage

typealias ChapterInfo = model.ChapterInfo
