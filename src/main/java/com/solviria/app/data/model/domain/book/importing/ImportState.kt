/*
 * A book's import state, stored as an Int; fromCode maps codes back, with any unknown code read as
 * Idle.
 */
package com.solviria.app.data.model.domain.book.importing

/** A book's import into the shelf; [stateCode] is how it is stored. */
sealed class ImportState(val stateCode: Int) {
    data object Idle : ImportState(0)
    data object Waiting : ImportState(1)
    data object Importing : ImportState(2)
    data object Complete : ImportState(3)
    data object GuestComplete : ImportState(4)
    /**
     * Only this state carries data, its failure message.
     */
    data class Failed(val message: String) : ImportState(5) {
        val msg: String get() = message
    }

    /**
     * Both the member and the guest completions count as success.
     */
    val isSuccess: Boolean get() = this == Complete || this == GuestComplete

    fun isComplete(): Boolean = isSuccess

    companion object {
        fun fromCode(code: Int): ImportState = when (code) {
            1 -> Waiting
            2 -> Importing
            3 -> Complete
            4 -> GuestComplete
            // The message is not stored, so a failure read back has an empty one.
            5 -> Failed("")
            else -> Idle
        }
    }
}
