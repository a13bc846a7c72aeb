package com.solviria.app.reader.page

import com.solviria.app.reader.widget.SettingDialogPdf
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import reader.session.NovelPublication
import reader.session.ReaderInitData

/** The PDF reader. */
class PdfReaderFragment : NavigatorReaderFragment<PdfNavigatorFragment>() {

    override val navigatorClass = PdfNavigatorFragment::class.java

    override val navigator: PdfNavigatorFragment
        get() = checkNotNull(currentNavigator()) { "PDF navigator not in place" }

    override fun createNavigator(init: ReaderInitData): PdfNavigatorFragment? =
        (init as? NovelPublication)?.let { PdfNavigatorFragment(it.publication, viewModel) }

    /** The top menu's settings button opens the PDF's settings: its colour mode and how its pages turn. */
    override fun onBookmarkStateChanged() {
        SettingDialogPdf.newInstance().apply { setColorModeChangeListener { setPdfColorModeForNewDialog(it) } }
            .show(childFragmentManager, "setting_pdf")
    }
}
