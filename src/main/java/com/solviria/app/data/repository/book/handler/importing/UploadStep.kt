package com.solviria.app.data.repository.book.handler.importing

/** Steps of an import: the book's record on the server, then its file's chunks, then the binding. */
enum class UploadStep { Metadata, File, Bind }
