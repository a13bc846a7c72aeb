package adapter

/** A row of a list adapter. */
interface ListItem
