package qg

/** The text a rename dialog's field holds. */
interface RenameInput {
    fun text(): CharSequence
}
