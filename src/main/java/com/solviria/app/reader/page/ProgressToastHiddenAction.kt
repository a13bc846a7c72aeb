/*
 * Wraps the fragment's progression-toast-hidden handler as a no-argument callback.
 */
package com.solviria.app.reader.page

private fun VisualReaderFragment.progressToastHiddenAction(): () -> Unit =
    this::handleOnProgressionToastHidden
