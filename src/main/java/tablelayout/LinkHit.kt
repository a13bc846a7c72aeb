package tablelayout

/** A link inside a table cell: its raw href. */
data class LinkHit(val href: String)
