package com.solviria.app.reader.page

import com.solviria.app.reader.widget.SettingDialogText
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

    /** The top menu's settings button opens the reader's settings dialog, whose pages edit the EPUB preferences. */
    override fun onBookmarkStateChanged() {
        SettingDialogText.newInstance().show(childFragmentManager, "setting_epub")
    }
}
