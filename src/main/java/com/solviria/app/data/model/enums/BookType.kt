package com.solviria.app.data.model.enums

/** A shelf book of the user's own, or one of the example books the app ships. */
enum class BookType { NORMAL, EXAMPLE }
