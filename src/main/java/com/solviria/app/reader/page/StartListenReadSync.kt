/*
 * Suspending shortcut that starts the view model's listen-read sync manager.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.startListenReadSync() {
    viewModel.listenReadSyncManager.start()
}
