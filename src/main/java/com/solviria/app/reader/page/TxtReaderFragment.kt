/*
 * Hosts a plain-text navigator inside the shared visual reader frame and keeps its text area clear
 * of the header and footer chrome. onCreate installs the navigator's fragment factory from the
 * session init before super.onCreate. When there is no TXT session it installs a placeholder
 * factory and then finishes the activity. onCreateView adds the navigator under the "navigator"
 * tag, or recovers the restored one. Layout listeners measure the visible header and the footer
 * container and push those heights to the navigator as content insets, while each page change
 * forces a re-send and reports the position to the view model. Text selections open a lazily
 * built, cached menu controller that is dropped on configuration change and teardown.
 */
package com.solviria.app.reader.page

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.add
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope
import analytics.AnalyticsEvent
import com.solviria.app.core.utils.MainThreadUtil
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.ReaderSelectionMenuController
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.widget.SettingDialogText
import font.FontDeclaration
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtSettings
import org.readium.adapter.txtlegado.navigator.LegadoTxtEngineProvider
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.navigator.txt.ContentInsets
import org.readium.r2.shared.publication.Locator
import selection.SelectionData
import selection.SelectionMenuListener
import reader.session.TxtReaderInit
import theme.ColorMode

class TxtReaderFragment : VisualReaderFragment() {

    /**
     * Assigned in onCreateView from the tag lookup; the inset helpers check isInitialized before
     * reading it.
     */
    override lateinit var navigator: TxtNavigatorFragment
    /**
     * The one shared listener attached to both the header and the footer container, kept so
     * removeLayoutListeners can detach it; null means none is attached.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener? = null
    /**
     * Last insets sent to the navigator, used to skip repeat sends unless forced; cleared on
     * listener removal so the next measurement is always sent.
     */
    private var contentInsets: ContentInsets? = null
    /**
     * Filled by configureFonts with the family name of each declared reader font; a repeated
     * family is stored once.
     */
    private val fontFamilies: MutableSet<String> = mutableSetOf()
    /**
     * Cached by getSelectionMenuController and cleared in resetSelectionMenu, onDestroyView and
     * onDestroy, so the next selection builds a controller against the current context and binding
     * root.
     */
    private var selectionMenuController: ReaderSelectionMenuController? = null

    override fun onNextArrowClick() {
        // The chapter lookup runs in lifecycleScope and is cancelled with the fragment; a null
        // result (no further chapter) leaves the page unchanged.
        lifecycleScope.launch {
            viewModel.getNextChapter(navigator)?.let { next -> goToLocator(next) }
        }
    }

    override fun onPreArrowClick() {
        lifecycleScope.launch {
            viewModel.getPreChapter(navigator)?.let { pre -> goToLocator(pre) }
        }
    }

    override fun onBookmarkStateChanged() {
        // Shows the TXT settings dialog tagged "setting_txt"; a color mode picked there is handed
        // to this fragment's setColorMode.
        SettingDialogText.newInstance().apply {
            setOnColorModeSelected { colorMode ->
                this@TxtReaderFragment.setColorMode(colorMode)
            }
        }.show(childFragmentManager, "setting_txt")
    }

    override fun applyColorMode(colorMode: ColorMode) {
        // Only the render layout background is recolored, from the mode's background color
        // resource.
        val color = ResourcesCompat.getColor(resources, colorMode.backgroundColorRes, null)
        binding.pageRenderLayout.setBackgroundColor(color)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The controller captured the old context and root view, so after a configuration change
        // the menu is dismissed and the controller dropped.
        resetSelectionMenu()
    }

    override fun clearNavigatorSelection() {
        Logger.log(TAG, "clearNavigatorSelection")
        navigator.clearSelection()
    }

    override fun onSelectionMenuDismissRequested() {
        dismissSelectionMenu()
    }

    override fun supportsTtsControls(): Boolean {
        // TXT reading offers no TTS controls here.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // In both branches the child fragment factory must be set before super.onCreate, because
        // super may restore child fragments, the navigator included, and they are created through
        // that factory.
        val publicationOrEmpty = viewModel.publicationOrEmpty
        when (publicationOrEmpty) {
            is TxtReaderInit -> {
                val navigatorFactory = publicationOrEmpty.navigatorFactory
                val locator = publicationOrEmpty.initialLocation
                val txtPrefs = publicationOrEmpty.preferencesManager.preferences
                val listener = object : TxtNavigatorFragment.Listener {
                    override fun onPageChanged(
                        pageIndex: Int,
                        totalPages: Int,
                        locator: Locator
                    ) {
                        super.onPageChanged(
                            pageIndex,
                            totalPages,
                            locator
                        )
                        // Force bypasses the equality check in applyContentInsets, so every new
                        // page receives the current header and footer heights even when they have
                        // not changed.
                        forceUpdateContentInsets()

                        viewModel.updatePageLocation(pageIndex, totalPages, locator)
                    }
                }
                // Seeds the navigator with the saved locator and preferences; the configuration
                // block registers the reader fonts before the navigator exists.
                val fragmentFactory =
                    navigatorFactory.createFragmentFactory(
                        initialLocator = locator,
                        initialPreferences = txtPrefs,
                        modelProvider = viewModel,
                        listener = listener,
                        configOptions = TxtNavigatorFragment.Configuration {
                            configureFonts(this)
                        },
                    )

                childFragmentManager.fragmentFactory = fragmentFactory

                super.onCreate(savedInstanceState)
            }

            else -> {
                // Without a TXT publication, install a placeholder navigator factory and close the reader.
                val fragmentFactory =
                    TxtNavigatorFragment.createDummyFactory(
                        LegadoTxtEngineProvider(
                            context = requireContext().applicationContext
                        ),
                    )
                childFragmentManager.fragmentFactory = fragmentFactory

                // Fragment requires super.onCreate to run; the placeholder factory lets any
                // restored navigator be recreated before the activity finishes.
                super.onCreate(savedInstanceState)

                requireActivity().finish()
            }
        }

    }

    private fun configureFonts(builder: TxtNavigatorFragment.Configuration) {
        // Each reader font is declared to the navigator configuration by family name and file
        // path.
        Logger.log(TAG, "预设字体：${viewModel.readerFonts}")
        viewModel.readerFonts.forEach { font ->
            fontFamilies.add(font.fontFamily)
            builder.addFontFamilyDeclaration(FontDeclaration(font.fontFamily, font.fontPath))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // After recreation the FragmentManager restores the navigator itself, and adding it again
        // would create a second one under the same tag; commitNow makes the fragment findable on
        // the next line.
        if (savedInstanceState == null) {
            childFragmentManager.commitNow {
                add<TxtNavigatorFragment>(
                    R.id.fragment_content_container,
                    args = Bundle(),
                    tag = "navigator"
                )
            }
        }

        // Throws if no fragment carries the "navigator" tag.
        @Suppress("UNCHECKED_CAST")
        navigator = childFragmentManager.findFragmentByTag("navigator")!! as TxtNavigatorFragment
        setupLayoutListeners()
        // Both callbacks move to the main thread before touching views or the menu.
        navigator.setSelectionMenuListener(object : SelectionMenuListener {
            override fun hideSelectionMenu() {
                Logger.log(TAG, "hideSelectionMenu")
                MainThreadUtil.runOnMainThread {
                    onPageLoaded2()
                    dismissSelectionMenu()
                }
            }

            override fun showSelectionMenu(
                renderView: View,
                selectionData: SelectionData
            ) {
                Logger.log(TAG, "showSelectionMenu: selectionData=$selectionData")
                MainThreadUtil.runOnMainThread {
                    notifyTextSelectionMenuShown()
                    // TXT selections enable only copy; underline, note and play-this are off.
                    // Existing notes are looked up by the selection's cfi, and hasTtsService
                    // follows isVipUser.
                    this@TxtReaderFragment.showSelectionMenu(
                        SelectionOperateData(
                            renderView = renderView,
                            selectionData = selectionData,
                            groupedRelations = viewModel.getNotesByCfi(selectionData.cfi),
                            enableCopyMenu = true,
                            enableUnderlineMenu = false,
                            enableNoteMenu = false,
                            enablePlayThis = false,
                            hasTtsService =  viewModel.isVipUser,
                        )
                    )
                }
            }
        })

        return view
    }

    /**
     * When a view existed, onDestroyView has already cleared the controller, so here the dismissal
     * reaches only onPageLoaded2.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissSelectionMenu()
        selectionMenuController = null
    }

    override fun onDestroyView() {
        // Detached before super.onDestroyView while the binding is still reachable; this also
        // clears the cached insets.
        removeLayoutListeners()
        selectionMenuController = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Unchecked cast: the preferences view model is treated as holding Legado TXT settings,
        // and its binding to the navigator is scoped to viewLifecycleOwner.
        @Suppress("UNCHECKED_CAST")
        (viewModel.userPreferencesViewModel as UserPreferencesViewModel<LegadoTxtSettings, LegadoTxtPreferences>)
            .bind(navigator, viewLifecycleOwner)
        onReady()
        observeUiState()
    }

    /**
     * Empty hook, called once from onViewCreated.
     */
    fun onReady() {}

    override fun onContentReady() {
        Reader.emitAnalytics(AnalyticsEvent("Reader_Show_Menu"))
    }

    private fun setupLayoutListeners() {
        // Removing the previous shared listener first keeps repeated calls from stacking
        // duplicates.
        removeLayoutListeners()
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateContentInsets()
        }
        val renderContent = binding.pageContent.parent as? View

        layoutChangeListener = listener
        binding.pageHeaderLayout.addOnLayoutChangeListener(listener)
        renderContent?.addOnLayoutChangeListener(listener)

        // Each view updates the insets now if already laid out, otherwise once after its next layout.
        val pendingRenderLayout = binding.pageRenderLayout
        // A view counts as ready only when it is laid out with no pending layout request;
        // otherwise a self-removing listener waits for its next layout.
        if (!(pendingRenderLayout.isLaidOut && !pendingRenderLayout.isLayoutRequested)) {
            pendingRenderLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes this a one-shot update.
                    v.removeOnLayoutChangeListener(this)
                    updateContentInsets()
                }
            })
        } else {
            updateContentInsets()
        }

        val headerLayoutListener = binding.pageHeaderLayout
        if (!(headerLayoutListener.isLaidOut && !headerLayoutListener.isLayoutRequested)) {
            headerLayoutListener.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateContentInsets()
                }
            })
        } else {
            updateContentInsets()
        }

        // When pageContent's parent is not a View, only the header contributes an inset.
        if (renderContent != null) {
            if (!(renderContent.isLaidOut && !renderContent.isLayoutRequested)) {
                renderContent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        updateContentInsets()
                    }
                })
            } else {
                updateContentInsets()
            }
        }
    }

    private fun removeLayoutListeners() {
        // With nothing attached the method returns early, and the cached insets are kept.
        val listener = layoutChangeListener ?: return
        binding.pageHeaderLayout.removeOnLayoutChangeListener(listener)
        (binding.pageContent.parent as? View)?.removeOnLayoutChangeListener(listener)
        layoutChangeListener = null
        contentInsets = null
    }

    /**
     * Top comes from the header and bottom from pageContent's parent. For example, a visible 120
     * px header with a gone footer gives top 120 and bottom 0, which is sent.
     */
    private fun updateContentInsets() {
        if (!::navigator.isInitialized) return
        val renderContent = binding.pageContent.parent as? View

        val insets = ContentInsets(
            top = visibleHeight(binding.pageHeaderLayout),
            bottom = visibleHeight(renderContent)
        )

        // Both zero, as before layout or with both hidden, is skipped, so the navigator keeps its
        // last insets instead of receiving zeros.
        if (insets.top == 0 && insets.bottom == 0) {
            return
        }

        applyContentInsets(insets, force = false)
    }

    /**
     * Same measurement as updateContentInsets, but sent even when equal to the cached value.
     */
    private fun forceUpdateContentInsets() {
        if (!::navigator.isInitialized) return
        val insets = ContentInsets(
            top = visibleHeight(binding.pageHeaderLayout),
            bottom = visibleHeight(binding.pageContent.parent as? View)
        )
        if (insets.top == 0 && insets.bottom == 0) {
            return
        }

        applyContentInsets(insets, force = true)
    }

    /**
     * Takes the larger of laid-out and measured height, so a view measured at 96 px but still laid
     * out at 0 counts as 96. A null, invisible or gone view counts as 0.
     */
    private fun visibleHeight(view: View?): Int = if (view != null && view.visibility == View.VISIBLE) {
        maxOf(view.height, view.measuredHeight)
    } else {
        0
    }

    private fun applyContentInsets(insets: ContentInsets, force: Boolean) {
        // Unforced calls stop when the insets equal the last ones sent; otherwise the value is
        // cached and then sent.
        if (!force && contentInsets == insets) return
        contentInsets = insets
        navigator.setContentInsets(insets)
    }

    private fun dismissSelectionMenu() {
        Logger.log(TAG, "dismissSelectionMenu: hasController=${selectionMenuController != null}")
        // onPageLoaded2 runs even when no controller exists yet.
        onPageLoaded2()
        selectionMenuController?.dismissSelectionMenu()
    }

    private fun observeUiState() {
        // Tied to viewLifecycleOwner, so navigation requests stop when the view is destroyed.
        viewModel.bottomSheetEvent.observe(viewLifecycleOwner) {
            // Events already handled are ignored.
            val intent = it.getContentIfNotHandled() ?: return@observe
            goToLocator(intent.locator, intent.animated)
        }
    }

    private fun resetSelectionMenu() {
        // Dropping the controller makes the next selection build a fresh one.
        Logger.log(TAG, "resetSelectionMenu")
        dismissSelectionMenu()
        selectionMenuController = null
    }

    private fun showSelectionMenu(data: SelectionOperateData) {
        getSelectionMenuController().showSelectionMenu(data)
    }

    private fun getSelectionMenuController(): ReaderSelectionMenuController {
        // Lazily built once and reused. The book language comes from the publication metadata and
        // is null when absent. The native clear goes back to the navigator, and AI requests go to
        // askAiAboutSelection.
        selectionMenuController?.let { return it }
        val controller = ReaderSelectionMenuController(
            context = requireContext(),
            scope = lifecycleScope,
            rootView = binding.root,
            childFragmentManager = childFragmentManager,
            fragmentManager = requireActivity().supportFragmentManager,
            viewModel = viewModel,
            bookLanguage = viewModel.publicationOrEmpty.publication.metadata.language?.resolveLanguage(),
            clearNativeSelection = ::clearNavigatorSelection,
            forwardSelectionToAi = { operate, dismiss -> forwardSelection(operate, dismiss) },
            logTag = TAG,
        )
        selectionMenuController = controller
        
        return controller
    }

    private fun forwardSelection(
        selectionData: SelectionOperateData,
        hideSelectionUi: () -> Unit
    ) {
        askAiAboutSelection(selectionData, hideSelectionUi)
    }

    companion object {
        /**
         * Log tag shared by every log line in this class.
         */
        private const val TAG = "VisualReaderFragment"
    }

    // The stand-in TXT navigator draws plain text: no style or text decoration to hand it.
    override fun applyReaderStyle() {}

    override fun applyReaderTextDecoration() {}

    override fun refreshReaderContent() {
        // Re-navigating to the current locator redraws the page at the same position.
        navigator.go(navigator.currentLocator.value)
    }
}
