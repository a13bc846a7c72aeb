package qg

/** Told when the open book's title has been renamed from the reader. */
class BookRenamedEvent
