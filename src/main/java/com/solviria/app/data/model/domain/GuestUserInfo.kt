package com.solviria.app.data.model.domain

/** A guest's profile. */
data class GuestUserInfo(
    val guestId: String,
    val readerId: String,
    val maxCloneVoice: Int? = null,
)
