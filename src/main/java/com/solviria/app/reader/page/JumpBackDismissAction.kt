/*
 * Exposes the view model's jump-back prompt dismissal as a plain callback.
 */
package com.solviria.app.reader.page

private fun VisualReaderFragment.jumpBackDismissAction(): () -> Unit = viewModel::dismissJumpBackPrompt
