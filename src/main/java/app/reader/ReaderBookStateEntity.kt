/*
 * Immutable per-book reader record: nullable novel flag, judging-rule version, timestamps.
 */
package app.reader

data class ReaderBookStateEntity(
    val bookId: String,
    val isNovel: Boolean?,
    val novelJudgeRuleVersion: Int,
    val createdAt: Long,
    val updatedAt: Long,
) {
    companion object
}
