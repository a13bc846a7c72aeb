/*
 * Closed set of UI commands that routing can send to the screen layer.
 */
package com.solviria.app.data.router.action

sealed class UiAction {
    object OpenImport : UiAction()
}
