/*
 * Keeps the reader's font lists and the current font for one publication as state flows run in the
 * given coroutine scope. Building the use case starts loading font configs (first from the cache,
 * then from the server) and collects imported fonts from preferences. It then merges the system,
 * preset and imported lists into organizedFontsFlow through organizeFonts. Each emission of that
 * merged value, or of the stored font preferences, reruns initSelectedFont, which picks the saved
 * family or a fallback. Imports, removals and downloads change this state through the suspend
 * methods, and download progress is kept in a map keyed by the font's server id as text.
 */
package com.solviria.app.reader.usecase

import download.DownloaderProvider
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.ReaderLocaleGroup
import com.solviria.app.reader.utils.extensions.publicationLanguageKey
import com.solviria.app.reader.utils.extensions.resolveLanguage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.shared.publication.Publication

class FontSelectionUseCase(
  private val viewModelScope: CoroutineScope, private val publication: Publication
) {
    init {
        // Runs getFontConfigs as soon as the use case is built, so presetFonts is filled from the
        // cached configs and later from the server; the returned list is ignored here.
        viewModelScope.launch { getFontConfigs() }
    }

    /**
     * Result of organizeFonts: imported fonts newest first, the system list as given, and download
     * groups keyed by localized group name in the order they were first seen.
     */
    data class OrganizedFonts(
        val importedFonts: List<ReaderFont> = emptyList(),
        val systemFonts: List<ReaderFont> = emptyList(),
        val downloadedFontGroups: LinkedHashMap<String, List<ReaderFont>> = linkedMapOf(),
    ) {
        /**
         * Flattened in the order imported, system, then each download group; initSelectedFont
         * takes the first font whose family matches, so an imported font wins over a system font
         * with the same family.
         */
        val allFonts: List<ReaderFont>
            get() = importedFonts + systemFonts + downloadedFontGroups.values.flatten()
    }

    /**
     * The lazy delegate is first read when organizedFontsFlow is built below, so the repository
     * flow is fetched during construction.
     */
    val systemFontsFlow: StateFlow<List<ReaderFont>> by lazy { loadSystemFonts() }

    private val presetFonts = MutableStateFlow<List<ReaderFont>>(emptyList())

    val presetFontsFlow: StateFlow<List<ReaderFont>> = presetFonts.asStateFlow()

    /**
     * Maps a font's server id as text to its progress from 0 to 1; an entry exists only from the
     * start of a download until it completes or throws.
     */
    private val downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())

    private val importedFonts = MutableStateFlow<List<ReaderFont>>(emptyList())

    private val importedFontsFlow = importedFonts.asStateFlow()

    /**
     * Passes the system list as organizeFonts' first argument and presetFonts as its second, so
     * the preset configs become the download groups. Because it is shared eagerly, it holds an
     * empty OrganizedFonts until the first combined value arrives.
     */
    val organizedFontsFlow = combine(systemFontsFlow, presetFonts, importedFonts) { system, preset, imported ->
        organizeFonts(system, preset, imported)
    }.stateIn(viewModelScope, started = SharingStarted.Eagerly, initialValue = OrganizedFonts())

    val downloadingFontIds: List<String>
        get() = downloadProgress.value.keys.toList()

    val downloadProgressFlow: StateFlow<Map<String, Float>> = downloadProgress.asStateFlow()

    private val selectedFont = MutableStateFlow<ReaderFont?>(null)

    val selectedFontFlow: StateFlow<ReaderFont?> = selectedFont.asStateFlow()

    private val preferredFontNamesFlow = ReaderPreference.getFontPreferenceFlow()

    private val importedFontsPreferenceFlow = ReaderPreference.getImportedFontListFlow()

    init {
        viewModelScope.launch {
            importedFontsPreferenceFlow.collect { list ->
                importedFonts.value = list.sortedByDescending { it.importedAt }
            }
        }
    }

    /**
     * Matches on md5 only, so a font with a different name but the same md5 counts as already
     * imported.
     */
    fun hasImportedFont(md5: String): Boolean {
        return importedFonts.value.any { it.md5 == md5 }
    }

    init {
        viewModelScope.launch {
            // Each new organized value reruns the selection, so the chosen font follows changes in
            // any of the three source lists.
            organizedFontsFlow.collect { fonts ->
                initSelectedFont()
            }
        }
    }

    init {
        viewModelScope.launch {
            // A changed font preference also reruns the selection. The emitted value is unused
            // because initSelectedFont reads the preference for the book's language key itself.
            preferredFontNamesFlow.collect { _ ->
                initSelectedFont()
            }
        }
    }

    fun getDownloadProgress(fontId: String): Float? {
        return downloadProgress.value[fontId]
    }


    private fun loadSystemFonts() = ReaderRepository.getFontFlow()

    private fun updateDownloadProgress(fontId: String, progress: Float) {
        // Assigns a copied map instead of mutating the current one, because a StateFlow only emits
        // when the assigned value differs from the old one.
        downloadProgress.value = downloadProgress.value.toMutableMap().apply {
            put(fontId, progress)
        }
    }

    private fun removeDownloadProgress(fontId: String) {
        downloadProgress.value = downloadProgress.value.toMutableMap().apply {
            remove(fontId)
        }
    }

    /**
     * Whatever the parameter names say, the first list becomes systemFonts unchanged and the
     * second is filtered and grouped into downloadedFontGroups.
     */
    private fun organizeFonts(
        presetFonts: List<ReaderFont>,
        serverFontConfigs: List<ReaderFont>,
        importedFonts: List<ReaderFont>
    ): OrganizedFonts {
        Logger.d(TAG, "presetFonts:${presetFonts}, serverFonts: ${serverFontConfigs}")
        Logger.d(TAG, "presetFontSize:${presetFonts.size}, serverFontSize: ${serverFontConfigs.size}")
        return try {
            val publicationLanguage = publication.metadata.language?.resolveLanguage()
            val localeKey = ReaderLocaleGroup.current.key()
            Logger.d(TAG, "publicationLanguage:${publicationLanguage}")
            // Keeps Android entries in ascending serverSequence order, which fixes both the order
            // inside each group and the order in which groups are first created.
            val androidFonts = serverFontConfigs.filter { it.serverPlatform == "Android" }
                .sortedBy { it.serverSequence }
            val candidateFonts = if (publicationLanguage.isNullOrBlank()) {
                androidFonts
            } else {
                // A font whose supportLanguage returns null is kept, and only an explicit false
                // drops it. If no font survives, ifEmpty falls back to all Android fonts, so a
                // book in an unsupported language still lists them.
                androidFonts.filter { it.supportLanguage(publicationLanguage) != false }
            }.ifEmpty { androidFonts }

            val downloadedFonts = linkedMapOf<String, MutableList<ReaderFont>>()

            candidateFonts.forEach { font ->
                val key = font.groupName[localeKey].orEmpty()
                val fonts = downloadedFonts.getOrPut(key) { mutableListOf() }
                // Skips a later font with the same non-blank md5 in the same group. For example,
                // sequences 1 and 2 both in group A with md5 m keep only sequence 1. Blank md5
                // values never count as duplicates, and the same md5 in two groups is kept in
                // both.
                if (font.md5.isNotBlank() && fonts.any { it.md5 == font.md5 }) {
                    return@forEach
                }
                fonts.add(font)
            }

            Logger.d(
                TAG,
                "Organized fonts system=${presetFonts.size}, downloadGroup=${downloadedFonts.size}, imported=${importedFonts.size}"
            )

            OrganizedFonts(
                importedFonts = importedFonts.sortedByDescending { it.importedAt },
                systemFonts = presetFonts,
                downloadedFontGroups = linkedMapOf<String, List<ReaderFont>>().apply {
                    downloadedFonts.forEach { (key, fonts) -> put(key, fonts.toList()) }
                },
            )
        } catch (e: Exception) {
            // On any failure the system and download lists are dropped, and only the sorted
            // imported fonts remain.
            Logger.e(TAG, "Error organizing fonts: ${e.message}")
            OrganizedFonts(
                importedFonts = importedFonts.sortedByDescending { it.importedAt },
            )
        }
    }

    private fun initSelectedFont() {
        // Runs in its own coroutine, so callers return at once and each trigger starts a separate
        // selection pass.
        viewModelScope.launch {
            // 获取当前书籍语言
            val publicationLanguage = publication.metadata.language?.resolveLanguage()

            val lanKey = publication.publicationLanguageKey(ReaderRepository.getCachedBookFilePath())
            // publicationLanguage is only logged; the lookup key comes from publicationLanguageKey
            // with the cached book file path.
            Logger.d(TAG, "initSelectedFont lan key:${lanKey}, $publicationLanguage")
            // Without a language key, the current selection is left unchanged.
            if (lanKey == null) return@launch
            //从保存的配置中获取字体
            val fonts = organizedFontsFlow.value
            val savedFontFamily =
                ReaderPreference.getFontPreference(lanKey)
            // Priority order: the saved family for this language key, then the first system font
            // (from the organized value, else directly from systemFontsFlow), then the first font
            // of the first non-empty download group, then the first imported font or null.
            val selectedFont = fonts.allFonts.find { it.fontFamily == savedFontFamily }
            Logger.d(TAG, "find ${selectedFont?.fontFamily} fonts:${fonts}, ${systemFontsFlow.value}")
            // 优先选择匹配语言的字体
            selectedFont?.let {
                this@FontSelectionUseCase.selectedFont.value = it
                return@launch
            }

            // 如果无匹配语言字体，选择系统字体中的第一个
            (fonts.systemFonts.firstOrNull() ?: systemFontsFlow.value.firstOrNull())?.let {
                this@FontSelectionUseCase.selectedFont.value = it
                return@launch
            }

            // 如果无系统字体，选择下载分组中第一个可用字体
            for ((_, fontList) in fonts.downloadedFontGroups) {
                if (fontList.isNotEmpty()) {
                    this@FontSelectionUseCase.selectedFont.value = fontList.first()
                    return@launch
                }
            }

            // Reached only when every other source is empty, so this can set the selection to
            // null.
            this@FontSelectionUseCase.selectedFont.value = fonts.importedFonts.firstOrNull()
        }
    }

    suspend fun removeImportedFont(font: ReaderFont): Boolean {
        // Returns false without touching storage for fonts marked non-deletable and for fonts
        // whose md5 is not in the list.
        if (!font.isDeletable) {
            return false
        }
        // Removes every entry that shares the font's md5, not just the given instance.
        val updated = importedFonts.value.filterNot { it.md5 == font.md5 }
        if (updated.size == importedFonts.value.size) {
            return false
        }
        // The state and the saved list are updated before the file is deleted, and a failed
        // deletion is only logged, so the method still returns true.
        importedFonts.value = updated
        ReaderPreference.setImportedFontList(updated)
        runCatching {
            val file = File(font.fontPath)
            if (file.exists()) file.delete()
        }.onFailure {
            Logger.e(TAG, "Failed to delete imported font file: ${font.fontPath}", it)
        }
        ReaderRepository.loadCachedFontList()
        return true
    }

    suspend fun addImportedFonts(fonts: List<ReaderFont>) {
        if (fonts.isEmpty()) return
        // Incoming fonts replace any existing entry with the same md5, then the whole list is
        // sorted with the newest importedAt first; duplicates inside the incoming list itself are
        // kept.
        val updated = (importedFonts.value.filterNot { existing -> fonts.any { it.md5 == existing.md5 } } + fonts)
            .sortedByDescending { it.importedAt }
        importedFonts.value = updated
        ReaderPreference.setImportedFontList(updated)
        ReaderRepository.loadCachedFontList()
    }

    suspend fun downloadFontFile(font: ReaderFont) {
        try {

            val request = IDownloader.DownloadParams(
                identifier = font.serverId.toString(),
                url = font.serverUrl,
                targetDirectory = ReaderFont.FONTS_DIR,
                targetFileName = font.fontRelativePath,
                downloadType = "font",
                priority = IDownloader.DownloadPriority.HIGH
            )
            // Registers the font at 0 before the flow starts, so downloadingFontIds includes it
            // immediately.
            updateDownloadProgress(font.serverId.toString(), 0f)
            // Starting at -10 lets a first event at 0% pass the check, because 0 >= -10 + 10.
            var lastLoggedProgress = -10 // Start with -10 to ensure first progress is logged
            DownloaderProvider.downloader.download(request).collect { progress ->
                when (progress) {
                    is IDownloader.DownloadProgress.Downloading -> {
                        // Calculate progress as float between 0 and 1
                        val progressValue = if (progress.totalBytes > 0) {
                            // For example, 512 of 2048 bytes gives 0.25; a total of zero or less
                            // reports 0 instead of dividing by it.
                            progress.downloadedBytes.toFloat() / progress.totalBytes.toFloat()
                        } else {
                            0f
                        }

                        // Update progress for this specific font
                        updateDownloadProgress(
                            font.serverId.toString(), progressValue
                        )
                        // Check if we should log this progress (at 10% intervals)
                        // Calculate progress percentage
                        val progressPercentage = (progressValue * 100).toInt()

                        // Logs only after a rise of at least 10 points since the last log, so
                        // after a log at 23% the next one needs 33%. Every event at 100% or more
                        // is logged.
                        if (progressPercentage >= lastLoggedProgress + 10 || progressPercentage >= 100) {
                            lastLoggedProgress = progressPercentage
                            Logger.d(
                                TAG,
                                "Download progress for ${font.fontName}: ${progressPercentage}% (${progress.downloadedBytes}/${progress.totalBytes} bytes)"
                            )
                        }
                    }

                    is IDownloader.DownloadProgress.Completed -> {
                        // Remove progress tracking when completed
                        removeDownloadProgress(font.serverId.toString())
                        // Only Completed and a thrown exception clear the map entry; any other
                        // progress state falls into the empty branch below and leaves the entry in
                        // place.
                        Logger.d(TAG, "Font file downloaded successfully: ${font.fontName}")
                    }

                    else -> {}
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or from collecting it ends the progress tracking for
            // this font.
            Logger.e(TAG, "Failed to download font file: ${font.fontName}}, error: ${e.message}")
            // Remove progress tracking on error
            removeDownloadProgress(font.serverId.toString())
        }
    }

    suspend fun getFontConfigs(): List<FontConfigItem> {
        // First get from local cache
        val localFontConfigs = try {
            // If reading the cache throws, the method returns early and the server fetch below is
            // never started.
            ReaderPreference.getFontConfigList()
        } catch (e: Exception) {
            Logger.e(TAG, "Error getting font configs: ${e.message}")
            return emptyList()
        }

        try {
            // Update presetFonts with local config if available
            if (localFontConfigs.isNotEmpty()) {
                // Cached configs are converted and narrowed to the Android platform; an empty
                // cache leaves presetFonts as it was.
                val localFonts = localFontConfigs.map { ReaderFont.fromFontConfigItem(it) }
                    .filter { it.serverPlatform == "Android" }

                presetFonts.value = localFonts
                Logger.d(TAG, "Loaded font configs from local cache: ${localFontConfigs.size}")
            }

            // The server request runs on the IO dispatcher inside the scope, so the method returns
            // the cached list without waiting for it.
            viewModelScope.launch(Dispatchers.IO) {
                // Then get from server in background
                try {
                    when (val result = ReaderRepository.getFontConfigsFromServer()) {
                        is Result.Success -> {
                            val serverFontConfigItems = result.data
                            // Only a non-empty server result replaces presetFonts; an empty
                            // success, a failure or an exception keeps the cached fonts.
                            if (serverFontConfigItems.isNotEmpty()) {
                                val serverPreFonts = serverFontConfigItems
                                    .map { ReaderFont.fromFontConfigItem(it) }
                                    .filter { it.serverPlatform == "Android" }
                                presetFonts.value = serverPreFonts
                                Logger.d(
                                    TAG, "Updated font configs from server: ${serverFontConfigItems.size}"
                                )
                                serverFontConfigItems.forEach {
                                    Logger.d(
                                        TAG, "${it.toString()}"
                                    )
                                }
                            }
                        }

                        else -> {
                            Logger.e(TAG, "Failed to get font configs from server")
                            // Continue with local font configs
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Error getting font configs from server: ${e.message}")
                    // Continue with local font configs
                }
            }

            return localFontConfigs
        } catch (e: Exception) {
            Logger.e(TAG, "Error getting font configs: ${e.message}")
            return emptyList()
        }
    }

    companion object {
        private const val TAG = "FontSelectionUseCase"
    }
}
