package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

fun Link.getPageNumber(publication: Publication): String {
  val isPageList = publication.a(Publication.Profile.b.d())
  if (isPageList) {
      val info = publication.C(this)
      val positions = info?.f()?.d()
      if (!positions.isNullOrEmpty()) {
          try {
              // substringAfter returns the whole entry when "page=" is absent.
              return positions[0].substringAfter("page=")
          } catch (e: Exception) {
            return ""
          }
      }
  }
  // Empty when the publication is not a page list or the link has no positions.
  return ""
}
