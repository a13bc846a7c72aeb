package com.solviria.app.reader.page

import org.readium.r2.navigator.epub.EpubNavigatorFragment
import reader.session.EpubReaderInit
import reader.session.ReaderInitData

/** The EPUB reader. */
class EpubReaderFragment : NavigatorReaderFragment<EpubNavigatorFragment>() {

    override val navigatorClass = EpubNavigatorFragment::class.java

    override val navigator: EpubNavigatorFragment
        get() = checkNotNull(currentNavigator()) { "EPUB navigator not in place" }

    override fun createNavigator(init: ReaderInitData): EpubNavigatorFragment? =
        (init as? EpubReaderInit)?.let { EpubNavigatorFragment(it.publication, viewModel) }
}
