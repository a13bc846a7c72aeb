/*
 * Groups the book identifiers, an optional plan whose three fields may each be null, and the
 * panel's configuration mode into one immutable value.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent

data class MultiRoleDialogueConfigArgs(
    val bookId: String,
    val language: String,
    val position: String,
    val planType: MultiRolePlanType?,
    val planId: String?,
    val planName: String?,
    val mode: MultiRolePanelEvent.ConfigMode
)
