package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.dto.response.CustomizationDTO
import readermodel.BookOutlineItem

/** A saved "voice" customization as the reader's book voice. */
internal fun CustomizationDTO.toBookCustomization(): BookOutlineItem = BookOutlineItem(value, updatedAt)
