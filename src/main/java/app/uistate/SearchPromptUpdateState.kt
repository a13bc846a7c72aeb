/*
 * The search prompt shows only while resumed and once a prompt is loaded.
 */
package app.uistate

data class SearchPromptUpdateState(
    val isResumed: Boolean = false,
    val existLoadedPrompt: Boolean = false
) {
    fun shouldShowPrompt(): Boolean {
        return isResumed && existLoadedPrompt
    }
}
