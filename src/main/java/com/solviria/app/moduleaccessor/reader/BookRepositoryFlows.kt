package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.repository.book.IBookRepository
import kotlinx.coroutines.flow.SharedFlow

/** The shelf's upload progress, as the accessor reads it. */
internal val IBookRepository.uploadProgressEventFlow: SharedFlow<UploadProgressEvent>
    get() = getUploadProgressEventFlow()
