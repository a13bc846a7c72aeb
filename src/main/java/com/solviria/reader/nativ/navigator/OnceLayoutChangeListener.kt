/*
 * Waits for the first layout of the view it is attached to, then starts loading the book at path
 * and its first chapter in the fragment's lifecycle scope. It fires once, because the listener
 * removes itself before anything else, so later relayouts don't start another load.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlinx.coroutines.launch

class OnceLayoutChangeListener(
    private val readView: ReadView,
    private val contentTextView: ContentTextView,
    private val fragment: NativeNavigatorFragment,
    private val path: String,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        v.removeOnLayoutChangeListener(this)
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired " +
                "rv=${readView.width}x${readView.height} ctv=${contentTextView.width}x${contentTextView.height}"
        )
        // Load the book and its first chapter now that the view is laid out
        fragment.lifecycleScope.launch {
            // The coroutine belongs to the fragment's lifecycleScope, so a load still running when
            // the fragment is destroyed is cancelled with it.
            fragment.initReadBookAndLoadFirstChapter(path, readView)
        }
    }
}
