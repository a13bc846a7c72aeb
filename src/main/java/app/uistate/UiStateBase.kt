/*
 * Sealed base class with no members and an empty companion object.
 */
package app.uistate

sealed class UiStateBase {

    companion object
}
