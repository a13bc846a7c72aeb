/*
 * Shows the reader's font list and lets the user select, download, import and delete fonts, with
 * the list and progress coming from the shared ReaderViewModel's fontSelectionUseCase.
 * onViewCreated builds the RecyclerView and its adapter, then collects the organized font list and
 * download progress to refresh rows. The adapter calls back into this fragment for clicks,
 * downloads, the more menu, progress, night mode and font color. Local imports go through the
 * system document picker, then an IO pass that checks extension and MD5, copies each file into the
 * fonts directory and hands successes to the use case. Applying a font takes one of two routes:
 * server books report a font path and save a preference, while other publications update the
 * preferences editor's font family.
 */
package com.solviria.app.reader.widget

import android.app.Activity
import android.content.ContentResolver
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solviria.app.core.component.WebImportService
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.FontStateMapper
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter.FontActionType
import com.vip.list.util.setup
import app.reader.databinding.FontImportOptionsBaseBinding
import app.reader.databinding.FragmentFontSelectionBinding as FontSelectionBinding
import decoration.LineDividerDecoration
import epub.FontPreferencesEditor
import logging.Logger
import preferences.FontFamilyName
import app.service.ServiceLocator
import reader.session.NativeInitData
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "FontSelectionFragment"

/**
 * 字体选择 Fragment
 * 展示所有字体，支持预设字体下载、用户字体导入及应用生效
 */
class FontSelectionFragment : Fragment(), NightModeListener {

    /**
     * Host callbacks, each stored through its public setter and null until set; a null listener
     * makes the matching action a no-op.
     */
    private var importClickListener: (() -> Unit)? = null
    private var fontSelectedListener: ((ReaderFont) -> Unit)? = null
    private var fontPathListener: ((String) -> Unit)? = null
    private var fontColorClickListener: (() -> Unit)? = null

    private lateinit var binding: FontSelectionBinding
    private lateinit var fontAdapter: FontSelectionAdapter

    private var importDialog: BottomSheetDialog? = null
    private var morePopup: PopupWindow? = null
    /**
     * Null until onNightModeChanged runs; while null, isNightThemeEnabled falls back to the system
     * uiMode.
     */
    private var nightTheme: Boolean? = null

    private val readerViewModel: ReaderViewModel by activityViewModels()
    private val userPreferencesViewModel by lazy { readerViewModel.userPreferencesViewModel }

    // 用于获取通过文件选择器得到的字体文件 Uri
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPickerResult(result)
    }

    private fun setupRecyclerView() {
        // The adapter gets every behaviour from this fragment as function references, so row
        // clicks, downloads and the delete menu all land in the private methods below.
        fontAdapter = FontSelectionAdapter(
            this::handleActionType,
            this::applySelectedFont,
            this::handleFontDownload,
            { font, anchor -> showMoreMenu(anchor, font) },
            this::getDownloadProgress,
            this::isFontDownloading,
            this::isNightThemeEnabled,
            this::getFontColor
        )

        binding.recyclerView.apply {
            setup()
            adapter = fontAdapter

            val dividerColor = ResourcesCompat.getColor(
                resources,
                R.color.reader_color_dialog_divider,
                null
            )
            // Both sizes are resolved to pixels from dimension resources before being passed to
            // the divider decoration.
            val strokeWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_23)
            val startSpacing = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_15)
            addItemDecoration(
                LineDividerDecoration(
                    dividerColor,
                    RecyclerView.VERTICAL,
                    strokeWidth,
                    true,
                    startSpacing
                )
            )
        }
    }

    /**
     * 获取字体下载进度
     */
    private fun getDownloadProgress(fontId: String): Float? {
        // Delegates to the use case; null presumably means no progress is tracked for that id, and
        // the adapter decides how to draw that.
        return readerViewModel.fontSelectionUseCase.getDownloadProgress(fontId)
    }

    /**
     * 判断字体是否正在下载
     */
    private fun isFontDownloading(fontId: String): Boolean {
        return readerViewModel.fontSelectionUseCase.downloadingFontIds.contains(fontId)
    }

    private fun isNightThemeEnabled(): Boolean {
        // An explicit value from onNightModeChanged wins; otherwise night mode is read from the
        // current configuration, e.g. UI_MODE_NIGHT_YES after masking means true.
        return nightTheme
            ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    /**
     * 获取字体颜色
     */
    private fun getFontColor(): Int {
        return ReaderPreference.getFontColorOrDefault()
    }

    /**
     * 处理操作项点击：导入字体时展示 BottomSheet，或触发字体颜色回调
     */
    private fun handleActionType(actionType: FontActionType) {
        // FONT_COLOR is only forwarded to the host; nothing happens if no color listener was set.
        when (actionType) {
            FontActionType.IMPORT_FONT -> {
                showImportSheet()
            }

            FontActionType.FONT_COLOR -> {
                fontColorClickListener?.invoke()
            }
        }
    }

    /**
     * 导入字体的更多菜单展示
     */
    private fun showMoreMenu(anchor: View, item: ReaderFont) {
        // 先关闭可能已经在显示的菜单
        morePopup?.dismiss()

        val context = anchor.context
        val popupView = LayoutInflater.from(context).inflate(
            R.layout.popup_note_list_more_menu, null
        )
        val menuContainer = popupView.findViewById<LinearLayout>(R.id.menu_container)

        // 添加删除选项
        val deleteItem =
            LayoutInflater.from(context).inflate(R.layout.item_note_list_menu, menuContainer, false)
        deleteItem.findViewById<ImageView>(R.id.iconIv).setImageResource(R.drawable.ic_delete_note)
        val titleView = deleteItem.findViewById<TextView>(R.id.titleTv)
        titleView.text = context.getString(com.solviria.app.resource.R.string.str_delete)
        titleView.setTextColor(ContextCompat.getColor(context, R.color.reader_color_more_delete))
        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 10f
        }
        deleteItem.setOnClickListener {
            popup.dismiss()
            deleteImportedFont(item)
        }
        // Delete is the only entry; its click dismisses the popup before removal so the menu does
        // not stay anchored to a row that may disappear.
        menuContainer.addView(deleteItem)

        // 计算弹窗位置并展示（右侧对齐）
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Measuring with UNSPECIFIED gives the popup's natural width before it is shown, which the
        // offset below needs.
        val popupWidth = popupView.measuredWidth

        // 获取anchor在屏幕中的位置
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)

        // 计算横向偏移量
        val xOffset = (anchorLocation[0] + anchor.width - popupWidth) - anchorLocation[0]
        morePopup = popup
        popup.showAsDropDown(anchor, xOffset, 0)
    }

    /**
     * 展示导入底部弹窗
     */
    private fun showImportSheet() {
        // The dialog is created once and reused, but its content view and show listener are
        // replaced on every call with a freshly inflated binding.
        val dialog = importDialog ?: BottomSheetDialog(requireContext()).also {
            importDialog = it
        }
        val sheetBinding = FontImportOptionsBaseBinding.inflate(layoutInflater)
        dialog.setContentView(sheetBinding.root)
        dialog.setOnShowListener {
            // The window and the Material bottom-sheet container are both made transparent so only
            // the inflated layout's own background shows.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                clipToOutline = true
            }
        }

        sheetBinding.layoutLocalImport.setOnSingleClick {
            dialog.dismiss()
            // Each option dismisses the sheet first; local import goes to the document picker, web
            // import is handed to the WebImportService from ServiceLocator.
            launchFilePicker()
        }
        sheetBinding.layoutWebImport.setOnSingleClick {
            dialog.dismiss()
            ServiceLocator.get(WebImportService::class.java).startImport(requireContext(), WebImportService.ImportType.FONT)
        }

        dialog.show()
    }

    /**
     * 设置字体选择监听器
     */
    fun setOnFontSelectedListener(listener: ((ReaderFont) -> Unit)?) {
        fontSelectedListener = listener
    }

    /**
     * 应用选中的字体
     */
    private fun applySelectedFont(readerFont: ReaderFont) {
        Logger.debug(
            TAG,
            "applySelectedFont: ${readerFont.fontName}, source=${readerFont.source}"
        )

        // The host listener is told about every selection, before and regardless of which branch
        // below applies it.
        fontSelectedListener?.invoke(readerFont)

        // Two apply routes: NativeInitData publications get a file path, all others go through the
        // preferences editor.
        if (isServerBook()) {
            // 回调字体路径以更新 View 字体
            val fontPath = if (!readerFont.isReadiumFont && readerFont.isDownloaded) {
                // Only a downloaded non-Readium font has a usable file path; any other font sends
                // an empty string to the path listener.
                readerFont.fontPath
            } else {
                ""
            }
            fontPathListener?.invoke(fontPath)

            // 保存字体设置
            readerViewModel.saveReaderFontPreference(readerFont)
        } else {
            // 更新字体设置
            val editor = userPreferencesViewModel?.editor?.value
            // If the editor is not a FontPreferencesEditor or its family is not editable, nothing
            // is committed or saved, though the listener above has already fired.
            if (editor is FontPreferencesEditor && editor.isFontFamilyEditable) {
                editor.fontFamily.set(FontFamilyName(readerFont.fontFamily))
                userPreferencesViewModel?.commit()

                // 保存字体设置
                readerViewModel.saveReaderFontPreference(readerFont)
            }
        }
    }

    /**
     * 计算用户本地字体的 MD5
     */
    private fun computeFileMd5(uri: Uri): String? = runCatching {
        // Runs on the caller's thread; importFont calls it inside the Dispatchers.IO block. The
        // file is streamed in 8 KB chunks so it is never fully held in memory.
        val digest = MessageDigest.getInstance("MD5")
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        } ?: return null
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
        // string used as the import's identity.
        digest.digest().joinToString("") { it.toHexString() }
    }.getOrNull()

    /**
     * For a Byte, Formatter's %x treats negative values as unsigned, so (-1).toByte() becomes "ff"
     * rather than a sign-extended value.
     */
    private fun Byte.toHexString(): String = String.format("%02x", this)

    /**
     * Returns false both when the resolver yields no stream and when opening, writing or copying
     * throws.
     */
    private fun copyUriToFile(uri: Uri, target: File): Boolean = runCatching {
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        } ?: return false
        true
    }.getOrElse { false }

    /**
     * 移除本地字体
     */
    private fun deleteImportedFont(font: ReaderFont) {
        // Launched on the view lifecycle scope, so a removal still in progress is cancelled if the
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            readerViewModel.fontSelectionUseCase.removeImportedFont(font)
        }
    }

    /**
     * 下载字体
     */
    private fun handleFontDownload(font: ReaderFont) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Any exception from the download is caught below and only logged; the row state
                // comes from the use case's flows.
                readerViewModel.fontSelectionUseCase.downloadFontFile(font)
                Logger.debug(TAG, "字体下载开始: ${font.fontName}")
                // The download has ended: a font now on disk is selected and applied.
                if (font.isDownloaded) handleDownloadCompleted("${font.serverId}")
            } catch (e: Exception) {
                Logger.error(TAG, "字体下载失败: ${font.fontName}, error: ${e.message}")

            }
        }
    }

    /**
     * 处理字体下载完成
     */
    private fun handleDownloadCompleted(fontId: String) {
        // fontId is the serverId rendered as a string, so the match below compares string forms;
        // if no preset font matches, nothing is applied.
        viewLifecycleOwner.lifecycleScope.launch {
            // 根据字体ID找到对应的字体
            val downloadedFont = readerViewModel.fontSelectionUseCase.presetFontsFlow.value.find {
                "${it.serverId}" == fontId
            }

            downloadedFont?.let { font ->
                // 更新选中状态为下载完成的字体
                fontAdapter.setSelectedFontFamily(font.fontFamily)
                applySelectedFont(font)
                fontAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 导入选中的字体文件
     */
    private fun importSelectedFonts(uris: List<Uri>) {
        viewLifecycleOwner.lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) {
                // Holds MD5s already accepted in this batch, so picking the same file twice under
                // different URIs yields one Success and one Duplicate.
                val processedMd5s = mutableSetOf<String>()
                uris.map { uri ->
                    val result = importFont(uri, processedMd5s)
                    if (result is ImportResult.Success) {
                        processedMd5s.add(result.font.md5)
                    }
                    result
                }
            }

            val fonts = results.mapNotNull { (it as? ImportResult.Success)?.font }
            // Any success short-circuits: the successes are added and no toast is shown, even if
            // other files failed.
            if (fonts.isNotEmpty()) {
                readerViewModel.fontSelectionUseCase.addImportedFonts(fonts)
                return@launch
            }

            // With no successes, a toast appears only when every result has the same reason; a
            // mix, or any Failed result, ends silently.
            if (results.isNotEmpty()) {
                if (results.all { it is ImportResult.Duplicate }) {
                    ToastUtils.showShort(com.solviria.app.resource.R.string.str_font_import_duplicate)
                } else if (results.all { it is ImportResult.UnsupportedFormat }) {
                    ToastUtils.showShort(com.solviria.app.resource.R.string.str_font_upload_invalid)
                }
            }
        }
    }

    /**
     * Outcome of one URI's import; only Success carries data, and only Success MD5s are tracked
     * for batch duplicates.
     */
    private sealed class ImportResult {
        data class Success(val font: ReaderFont) : ImportResult()

        data object Duplicate : ImportResult()

        data object UnsupportedFormat : ImportResult()

        data object Failed : ImportResult()
    }

    private fun importFont(uri: Uri, pendingMd5s: Set<String>): ImportResult {
        // Checks run cheapest first: name, then extension, then hashing, then copying, so
        // unsupported files are never read.
        val displayName = getDisplayName(uri) ?: return ImportResult.Failed
        // The extension is lowercased before the lookup; e.g. "My Font.TTF" gives "ttf", and a
        // name with no dot gives "" and is rejected.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        if (extension !in supportedExtensions) {
            return ImportResult.UnsupportedFormat
        }

        val md5 = computeFileMd5(uri) ?: return ImportResult.Failed
        // A duplicate is either earlier in this batch or already imported according to the use
        // case.
        if (md5 in pendingMd5s || readerViewModel.fontSelectionUseCase.hasImportedFont(md5)) {
            return ImportResult.Duplicate
        }

        // For "My Font.ttf" this gives "My Font"; the extension check above guarantees a dot
        // exists here.
        val providerName = displayName.substringBeforeLast('.')
        val readerFont =
            ReaderFont.createImportedFont(providerName, md5, extension, System.currentTimeMillis())

        val targetFile = File(ReaderFont.FONTS_DIR, readerFont.fontRelativePath)
        // The file lands under ReaderFont.FONTS_DIR at the font's relative path; a failed copy
        // makes this URI Failed.
        if (!copyUriToFile(uri, targetFile)) {
            return ImportResult.Failed
        }

        return ImportResult.Success(readerFont)
    }

    private fun setupViews() {
        // setupViews must run before the flow collectors in onViewCreated, because they use the
        // lateinit fontAdapter.
        binding.importButton.setOnClickListener { onImportButtonClick(it) }
        setupRecyclerView()
    }

    private fun onImportButtonClick(view: View) {
        importClickListener?.invoke()
    }

    private fun isServerBook(): Boolean {
        // The publication's runtime type decides which branch applySelectedFont takes.
        return readerViewModel.publicationOrEmpty is NativeInitData
    }

    private fun launchFilePicker() {
        val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(android.content.Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
            val mimeTypes = arrayOf(
                "font/*",
                "application/font-sfnt",
                "application/x-font-ttf",
                "application/x-font-opentype",
                "application/font-woff",
                "application/font-woff2",
            )
            // 限定可选的字体 MIME 类型
            putExtra(android.content.Intent.EXTRA_MIME_TYPES, mimeTypes)
        }

        openDocumentLauncher.launch(intent)
    }

    private fun onPickerResult(result: ActivityResult) {
        // A cancelled picker or any non-OK result imports nothing.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }

        val uris = mutableListOf<Uri>()
        // A single pick arrives in data while multiple picks arrive in clipData; both are read,
        // and they may repeat the same URI.
        result.data?.data?.let { uris.add(it) }
        result.data?.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index)?.uri?.let { uri ->
                    uris.add(uri)
                }
            }
        }
        // Duplicates are removed by string form so one URI listed in both data and clipData is
        // imported once.
        val uniqueUris = uris.distinctBy { it.toString() }

        if (uniqueUris.isNotEmpty()) {
            importSelectedFonts(uniqueUris)
        }
    }

    private fun observeDownloadProgress() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission refreshes every row. The font is applied once its download ends
            // (handleFontDownload): the entry at 1.0 is removed on completion at once, before this
            // collector may see it.
            readerViewModel.fontSelectionUseCase.downloadProgressFlow.collect {
                // 通知adapter更新下载进度
                fontAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun observeFontData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission rebuilds the whole item list and then restores the selected row from
            // the current selectedFontFlow value.
            readerViewModel.fontSelectionUseCase.organizedFontsFlow.collect { state ->
                // 使用 FontStateMapper 一次性处理所有数据
                val consolidatedItems = FontStateMapper.toAdapterItems(state)

                // 更新UI
                fontAdapter.submitList(consolidatedItems)

                // 根据当前选中字体设置选中项
                readerViewModel.fontSelectionUseCase.selectedFontFlow.value?.let {
                    // 直接设置选中项，不需要循环
                    it.fontFamily?.let { fontFamily -> fontAdapter.setSelectedFontFamily(fontFamily) }
                }
            }
        }
    }

    private fun getDisplayName(uri: Uri): String? {
        // Only content URIs are queried for DISPLAY_NAME; other schemes, and content queries with
        // no column or row, fall back to the last path segment.
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
            requireContext().contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(index)
                }
            }
        }
        // For a path like /storage/fonts/A.otf this yields "A.otf"; a URI with no path yields
        // null, which importFont treats as Failed.
        return uri.path?.substringAfterLast('/')
    }

    /**
     * 设置字体路径回调
     *
     * @param listener 字体路径回调监听器，当选中字体后回调字体路径
     */
    fun setOnFontPathListener(listener: ((String) -> Unit)?) {
        fontPathListener = listener
    }

    /**
     * 获取导入按钮点击监听器
     *
     * @return 当前的导入按钮点击监听器
     */
    fun getImportClickListener(): (() -> Unit)? {
        return importClickListener
    }

    /**
     * 设置导入按钮点击监听器
     *
     * @param listener 导入按钮点击时的回调监听器
     */
    fun setImportClickListener(listener: (() -> Unit)?) {
        importClickListener = listener
    }

    /**
     * 设置字体颜色点击监听器
     *
     * @param listener 字体颜色点击时的回调监听器
     */
    fun setOnFontColorClickListener(listener: (() -> Unit)?) {
        fontColorClickListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is lateinit and only valid from here onward; setupViews and
        // onNightModeChanged depend on it.
        binding = FontSelectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The popup and sheet are both tied to this view's context, so they are closed before the
        // view is torn down.
        morePopup?.dismiss()
        importDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        observeFontData()
        observeDownloadProgress()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // The flag is stored before the guard, so a change that arrives before the view exists
        // still affects later isNightThemeEnabled calls.
        nightTheme = isNight
        if (!isAdded || view == null || context == null) {
            return
        }
        // Drawables and colors are re-resolved from resources so the container, back icon and
        // title pick up values for the current theme.
        binding.container.background =
            ResourcesCompat.getDrawable(resources, R.drawable.bg_reader_dialog, null)

        binding.backIv.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.reader_drawable_back, null)
        )

        binding.titleTv.setTextColor(
            ResourcesCompat.getColor(resources, R.color.reader_color_text_1, null)
        )
    }

    companion object {
        /**
         * Compared against the lowercased extension in importFont, so entries must stay lowercase.
         */
        private val supportedExtensions = setOf("ttf", "otf", "woff", "woff2")
        /**
         * 创建字体选择Fragment实例
         *
         * @return 新创建的字体选择Fragment实例
         */
        fun create3(): FontSelectionFragment {
            return FontSelectionFragment()
        }
    }
}
