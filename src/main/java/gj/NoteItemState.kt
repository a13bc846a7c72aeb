package gj

import dialog.TextValue

/** The profile's notes entry: its count, whether the badge shows, and what a click does. */
data class NoteItemState(
    val needShowNewFunction: Boolean,
    val noteCount: TextValue,
    val onClick: () -> Unit,
)
