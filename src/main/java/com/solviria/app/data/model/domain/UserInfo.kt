package com.solviria.app.data.model.domain

/** A member's profile. */
data class UserInfo(
    val nickname: String,
    val avatar: String,
    val email: String,
    val readerId: String,
    val maxCloneVoice: Int? = null,
) {
    /** The clone-voice quota; null when the server gave none. */
    val realMaxCloneVoice: Int? get() = maxCloneVoice
}
