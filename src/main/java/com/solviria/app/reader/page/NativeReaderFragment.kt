package com.solviria.app.reader.page

import androidx.core.content.ContextCompat
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.utils.BackgroundFileUtils
import com.solviria.app.reader.widget.SettingDialogText
import theme.ColorMode
import nightmode.NightModeHelper
import androidx.lifecycle.lifecycleScope
import android.os.Bundle
import android.view.View
import com.solviria.app.reader.page.note.ReaderSelectionMenuController
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.reader.nativ.navigator.NativeSelectionAdapter
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.SelectionData
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import palette.ColorPalette
import readconfig.HeaderFooterSettings
import reader.session.NativeInitData
import reader.session.ReaderInitData

/** The reader whose pages the app's own text layout draws (books opened as [NativeInitData]). */
class NativeReaderFragment : NavigatorReaderFragment<NativeNavigatorFragment>() {

    override val navigatorClass = NativeNavigatorFragment::class.java

    override val navigator: NativeNavigatorFragment
        get() = checkNotNull(currentNavigator()) { "native navigator not in place" }

    override fun createNavigator(init: ReaderInitData): NativeNavigatorFragment? =
        (init as? NativeInitData)?.let { NativeNavigatorFragment.newInstance(it.publication, it.initialLocation, viewModel.getOpenConfig()?.bookFilePath) }

    override fun initialLocation(init: ReaderInitData): Locator? = (init as? NativeInitData)?.initialLocation

    /** The top menu's settings button opens the reader's settings dialog, as on the TXT page. */
    override fun onBookmarkStateChanged() {
        SettingDialogText.newInstance().show(childFragmentManager, "setting_native")
    }

    /** The more-settings page's native choices: the page takes them and they are kept. */
    fun bindMoreSettings(page: com.solviria.app.reader.widget.ReaderMoreSettingsFragment) {
        page.textAlignListener = { navigator.setTextJustify(it); lifecycleScope.launch { applyTextJustify(it) } }
        page.firstLineIndentListener = { navigator.setFirstLineIndentEnabled(it) }
        page.tapPageTurnListener = { lifecycleScope.launch { saveClickToPage(it); syncNavigatorSupport(navigator) } }
        page.oneHandModeListener = { lifecycleScope.launch { saveOneHandedMode(it); syncNavigatorSupport(navigator) } }
    }

    /** The gestures page: tap-to-turn and one-handed mode, shown as kept; the page takes them and they are kept. */
    fun bindGestures(page: com.solviria.app.reader.widget.GestureSelectionFragment) {
        page.preferenceFlow = { ReaderPreference.getNativeClickToPage() to ReaderPreference.getNativeOneHandedMode() }
        page.onClickToPage = { lifecycleScope.launch { saveClickToPage(it); syncNavigatorSupport(navigator) } }
        page.onOneHandMode = { lifecycleScope.launch { saveOneHandedMode(it); syncNavigatorSupport(navigator) } }
    }

    /** The font colour page previews on the page, puts the kept colour back when left, and applies. */
    fun bindFontColor(page: com.solviria.app.reader.widget.FontColorFragment) {
        page.setOnPreviewListener(PreviewFontColorAction(this))
        page.setOnEnableListener { previewNativeAutoFontColor() }
        page.setOnDismissListener(RestoreFontColorAction(this))
        page.setOnApplyListener(ApplyFontColorAction(this))
    }

    /** A preset colour of the settings page: kept as the current day or night mode's, and the page drawn in it. */
    fun choosePresetColor(mode: ColorMode) {
        lifecycleScope.launch {
            val night = NightModeHelper.isNightPreference(requireContext())
            if (night) ReaderPreference.saveColorInNight(mode) else ReaderPreference.saveColorMode(mode)
            ReaderPreference.setCustomBackgroundColorActive(night, false)
            restoreAppearance(night)
        }
    }

    /** The custom colour page previews its colour on the page; a saved colour is switched on, so the page keeps it. */
    fun bindCustomColor(page: com.solviria.app.reader.widget.CustomBackgroundColorFragment) {
        page.previewListener = ::applyColorBackground
        page.previewDoneCallback = { lifecycleScope.launch { restoreAppearance() } }
        page.colorChangedListener = {
            lifecycleScope.launch {
                val night = NightModeHelper.isNightPreference(requireContext())
                ReaderPreference.setCustomBackgroundColorActive(night, true)
                restoreAppearance(night)
            }
        }
    }

    /** A preset image ("one" or "two", drawn in the colour mode's shade) lies under the text and is kept; [variant] null keeps the plain colour. */
    fun choosePresetImage(variant: String?) {
        lifecycleScope.launch {
            if (variant == null) ReaderPreference.clearBackgroundImage()
            else ReaderPreference.saveBackgroundImage(ReaderPreference.getColorMode(), "background/ic_reader_bg_image_white_$variant.webp")
            restoreAppearance()
        }
    }

    /** The custom image page previews its image on the page; an applied image is kept, and leaving unapplied restores the kept background. */
    fun bindCustomImage(page: com.solviria.app.reader.widget.CustomBackgroundImageFragment) {
        page.setPreviewListener(::applyCustomBackground)
        page.setSettledListener { lifecycleScope.launch { restoreAppearance() } }
        page.setApplyListener { state ->
            lifecycleScope.launch {
                saveCustomBackground(state)
                restoreAppearance()
            }
        }
    }

    /** [restoreAppearance] for the day or night the preferences give now. */
    private suspend fun restoreAppearance() = restoreAppearance(NightModeHelper.isNightPreference(requireContext()))

    /** The kept background, then the kept font colour unless it follows the background. */
    private suspend fun restoreAppearance(night: Boolean) {
        restoreReadingBackground(this, night, true)
        if (!ReaderPreference.isFontColorAuto()) drawTextColor(ReaderPreference.getFontColor())
    }

    override fun onNightModeApplied(isNight: Boolean) {
        lifecycleScope.launch { restoreAppearance(isNight) }
    }

    /** Extra line spacing in the page's tenths: the page lays out again and the spacing is kept (as a line height). */
    fun applyLineSpacing(tenths: Int) {
        navigator.setLineSpacing(tenths)
        lifecycleScope.launch { ReaderPreference.setLineHeight(tenths * 1.25 / 10) }
    }

    /** A page-turn mode of the settings page ("scroll", "slide", "simulation", "cover"): the page turns so, and the mode is kept. */
    fun choosePageAnimation(mode: String) {
        navigator.setPageAnimation(mode)
        lifecycleScope.launch { saveColorPalette() }
    }

    /** A font chosen from the font list (its file; "" for the default face) lays the page out in it and is kept. */
    fun bindFontList(page: com.solviria.app.reader.widget.FontSelectionFragment) {
        page.setOnFontPathListener { path -> navigator.setFont(path); lifecycleScope.launch { saveFontPath(path) } }
    }

    /** The spacing page's sliders lay the page out again; line, paragraph and letter spacing and the margin are kept. */
    fun bindSpacing(page: com.solviria.app.reader.widget.SpacingSettingFragment) {
        page.setLineSpacingIndexCallback(::applyLineSpacing)
        page.setParagraphSpacingIndexCallback { navigator.setParagraphSpacing(it); lifecycleScope.launch { ReaderPreference.setParagraphSpacing(it / 10.0) } }
        page.setCharacterSpacingCallback { navigator.setLetterSpacing(it); lifecycleScope.launch { ReaderPreference.setLetterSpacing(it.toDouble()) } }
        page.setMarginCallback { navigator.setPageMargin(it); lifecycleScope.launch { applyPageMargin(it) } }
    }

    public override fun clearNavigatorSelection() {
        navigator.readView?.curPage?.clearSelection(true)
    }

    /** Saves the font colour (automatic, or [colorValue]) and draws the page with it. */
    fun applyNativeFontColor(isAuto: Boolean, colorValue: Int) {
        val color = if (isAuto) autoFontColor() else colorValue
        lifecycleScope.launch { ReaderPreference.saveFontColor(isAuto, color) }
        drawTextColor(color)
    }

    /** Shows a colour on the page without saving it. */
    fun previewNativeFontColor(colorValue: Int) = drawTextColor(colorValue)

    fun previewNativeAutoFontColor() = drawTextColor(autoFontColor())

    /** Back to the saved colour after a preview. */
    fun restoreNativeFontColor() {
        lifecycleScope.launch {
            drawTextColor(if (ReaderPreference.isFontColorAuto()) autoFontColor() else ReaderPreference.getFontColor())
        }
    }

    // The automatic colour follows the day/night text colour.
    private fun autoFontColor(): Int = ContextCompat.getColor(requireContext(), R.color.reader_color_reader_text)

    private fun drawTextColor(color: Int) {
        currentNavigator()?.applyReadingBackground(
            color,
            ColorPalette.linkColor,
            ColorPalette.backgroundColor,
            ColorPalette.background,
            HeaderFooterSettings.textColor,
            ColorPalette.backgroundTintAlphaPercent / 100f,
            ColorPalette.backgroundBlurRadius,
            true
        )
    }

    // ---- The reading background (restoreReadingBackground) ----

    /** Draws the page's background and colours; [scrimAlpha] darkens an image under the text. */
    fun applyBackground(
        textColor: Int,
        linkColor: Int,
        bgColor: Int,
        background: Drawable,
        headerFooterTextColor: Int,
        refreshContent: Boolean = true,
        scrimAlpha: Float = 0f
    ) {
        currentNavigator()?.applyReadingBackground(
            textColor, linkColor, bgColor, background, headerFooterTextColor,
            scrimAlpha, ColorPalette.backgroundBlurRadius, refreshContent
        )
    }

    /** The user's own image, its rendered preview over its base colour. */
    fun applyCustomBackground(state: CustomBackgroundState) {
        val file = BackgroundFileUtils.getFile(requireContext(), state.previewPath.ifBlank { state.path })
        val drawable = BitmapFactory.decodeFile(file.path)?.let { BitmapDrawable(resources, it) }
        applyBackground(
            resolveBackgroundColor(state.baseColor),
            ColorPalette.linkColor,
            state.baseColor,
            drawable ?: ColorDrawable(state.baseColor),
            getHeaderFooterColor(BackgroundFileUtils.isUsableBackground(state)),
            true,
            BackgroundFileUtils.getTintAlpha(state)
        )
    }

    fun applyColorBackground(color: Int) {
        applyBackground(
            resolveBackgroundColor(color), ColorPalette.linkColor, color, ColorDrawable(color),
            getHeaderFooterColor(BackgroundFileUtils.isDarkColor(color))
        )
    }

    /** The reader's bars take the mode's colours too when [synchronizeChrome]. */
    fun applyColorModeChrome(mode: ColorMode, synchronizeChrome: Boolean) {
        if (synchronizeChrome) setPdfColorModeForNewDialog(mode)
    }

    /** Resources resolved for day or night whatever the app's current mode. */
    fun getNightAwareResources(isNight: Boolean): Resources {
        val config = Configuration(resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return requireContext().createConfigurationContext(config).resources
    }

    /** A preset background image from the app's assets (e.g. "background/....webp"); null when missing. */
    fun loadPresetBackground(imageHref: String): Drawable? = runCatching {
        requireContext().assets.open(imageHref).use { Drawable.createFromStream(it, imageHref) }
    }.getOrNull()

    /** The text colour that reads on [backgroundColor]. */
    fun resolveBackgroundColor(backgroundColor: Int): Int {
        val mode = if (BackgroundFileUtils.isDarkColor(backgroundColor)) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(mode.isNight), mode.contentColorRes, null)
    }

    fun resolveThemeColor(mode: ColorMode): Int = ColorPalette.linkColor

    fun resolvePresetColor(bgColor: Int, state: CustomBackgroundState): Int =
        resolveBackgroundColor(if (state.baseColor != 0) state.baseColor else bgColor)

    fun getDefaultBackgroundColor(isDark: Boolean): Int {
        val mode = if (isDark) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(isDark), mode.backgroundColorRes, null)
    }

    /** Header and footer text: light over a dark or image background, dark otherwise. */
    fun getHeaderFooterColor(onDark: Boolean): Int {
        val mode = if (onDark) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(onDark), mode.headerFooterTextColorRes, null)
    }

    // ---- The text selection menu ----

    private var selectionMenuController: ReaderSelectionMenuController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The kept tap-to-turn and one-handed choices reach the page.
        currentNavigator()?.let { nav -> lifecycleScope.launch { syncNavigatorSupport(nav) } }
        // The kept background and font colour reach the page.
        lifecycleScope.launch { restoreAppearance() }
        // A text selection on the page opens the reader's selection menu.
        currentNavigator()?.listener = object : NativeNavigatorFragment.Listener {
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) = showSelectionMenu(data)

            override fun onSelectionCancelled() {
                onPageLoaded2()
                selectionMenuController?.dismissSelectionMenu()
            }
        }
        // The book's underlines and notes drawn on the page, in the navigator's two mark groups.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.underlineDecorations.collect { currentNavigator()?.applyDecorations(it, "underlines") }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.highlightDecorations.collect { currentNavigator()?.applyDecorations(it, "note") }
        }
    }

    override fun onDestroyView() {
        selectionMenuController = null
        super.onDestroyView()
    }

    private fun showSelectionMenu(data: NativeSelectionAdapter.EnhancedSelectionData) {
        val cfi = CFIUtil.parse(data.parsedCfi) ?: return
        val page = navigator.readView ?: return
        notifyTextSelectionMenuShown()
        val menu = selectionMenuController ?: ReaderSelectionMenuController(
            requireContext(), lifecycleScope, binding.root, childFragmentManager, requireActivity().supportFragmentManager, viewModel,
            viewModel.publicationOrEmpty.publication.metadata.language?.resolveLanguage(), ::clearNavigatorSelection,
            onUnderline = { operate, dismiss -> viewModel.handleClickAddUnderline(operate, highlights); dismiss() },
            onCancelUnderline = { operate, dismiss -> viewModel.handleClickCancelUnderline(operate); dismiss() },
            onAddNote = { operate -> viewModel.handleClickAddOrModifyNoteMenu(operate, highlights) },
            onModifyNote = { operate -> viewModel.handleClickAddOrModifyNoteMenu(operate, highlights) },
            onAiConversation = { operate, dismiss -> askAiAboutSelection(operate, dismiss) },
        ).also { selectionMenuController = it }
        menu.showSelectionMenu(
            SelectionOperateData(
                renderView = page,
                selectionData = SelectionData(data.locator, data.locator, data.parsedCfi, cfi),
                groupedRelations = viewModel.getNotesByCfi(cfi),
                hasTtsService = viewModel.isVipUser,
                shouldShowAskAi = viewModel.aiEnabledFlow.value,
            )
        )
    }

    /** Notes and underlines drawn on the native page: a CFI's text is the stored highlight's. */
    private val highlights = object : HighlightInjector {
        override suspend fun resolveText(completeCfi: String): Locator.Text? =
            Reader.session?.highlightRepository?.highlightsFlow?.value?.firstOrNull { it.parsedCfi.toCompleteCfi() == completeCfi }?.locator?.text
                ?: chapterText(completeCfi)

        /** A range no mark holds (underlines joined into one): in a TXT book its CFI's offsets are the chapter's. */
        private fun chapterText(completeCfi: String): Locator.Text? {
            val cfi = CFIUtil.parse(completeCfi)?.takeIf { navigator.isTxtBook } ?: return null
            val content = cfi.spineIndex?.let { navigator.getTextChapterByIndex(it) }?.content ?: return null
            val text = content.substring(cfi.range.start.offset.coerceIn(0, content.length), cfi.range.end.offset.coerceIn(0, content.length))
            return Locator.Text(highlight = text).takeIf { text.isNotEmpty() }
        }

        override suspend fun findLocator(completeCfi: String): Locator? =
            CFIUtil.locate(viewModel.publicationOrEmpty.publication, completeCfi)

        override suspend fun saveTextForNoteOrhighlight(
            completeCfi: String, style: HighlightStyle, noteText: String?, originalText: String, parsedCfi: CFIUtil.ParsedCfi,
        ) {
            val locator = findLocator(completeCfi)?.let { it.copy(text = Locator.Text(highlight = originalText)) } ?: return
            HighlightHelper.createHighlightFromSelection(style, noteText, SelectionData(locator, locator, completeCfi, parsedCfi), viewModel.publicationOrEmpty.publication)
                ?.let { Reader.session?.highlightRepository?.addHighlight(it) }
        }

        override suspend fun applyUnderline(parsedCfi: CFIUtil.ParsedCfi) {
            val cfi = parsedCfi.toCompleteCfi()
            saveTextForNoteOrhighlight(cfi, HighlightStyle.UNDERLINE, null, resolveText(cfi)?.highlight.orEmpty(), parsedCfi)
        }
    }
}
