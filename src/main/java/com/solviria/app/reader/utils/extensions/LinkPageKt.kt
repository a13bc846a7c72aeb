/*
 * Gives a table-of-contents link's page label, but only for PDF publications; other profiles or a
 * locator without fragments yield an empty string.
 */
package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

fun Link.getPageNumber(publication: Publication): String {
  val isPageList = publication.conformsTo(Publication.Profile.PDF)
  if (isPageList) {
      val info = publication.locatorFromLink(this)
      val positions = info?.locations?.fragments
      if (!positions.isNullOrEmpty()) {
          try {
              // A fragment "page=12" gives "12"; a fragment without "page=" is returned whole.
              return positions[0].substringAfter("page=")
          } catch (e: Exception) {
            return ""
          }
      }
  }
  return ""
}
