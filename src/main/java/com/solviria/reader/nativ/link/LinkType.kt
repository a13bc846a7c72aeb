package com.solviria.reader.nativ.link

/** Where a link in the book text leads. */
enum class LinkType { Internal, External, FootnoteJump, FootnotePopup }
