package com.solviria.app.reader.data.model

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import java.io.File

/** A font the reader can show: built in, offered by the server (downloaded on demand) or imported. */
data class ReaderFont(
    val fontName: String,
    val fontFamily: String,
    val source: Source,
    /** File name under [FONTS_DIR]; blank for fonts built into the reader. */
    val fontRelativePath: String = "",
    val md5: String = "",
    val importedAt: Long = 0L,
    val serverId: Int = 0,
    val serverUrl: String = "",
    val serverPlatform: String = "",
    val serverSequence: Int = 0,
    val groupName: Map<String, String> = emptyMap(),
    val supportLanguages: List<String>? = null,
) {
    enum class Source { BUILT_IN, SERVER, IMPORTED }

    val fontPath: String
        get() = if (fontRelativePath.isBlank()) "" else File(FONTS_DIR, fontRelativePath).path

    /** Built-in fonts are known to the navigators by family and have no file. */
    val isReadiumFont: Boolean
        get() = source == Source.BUILT_IN

    val isDownloaded: Boolean
        get() = fontPath.isNotEmpty() && File(fontPath).exists()

    val isDeletable: Boolean
        get() = source == Source.IMPORTED

    /** Null when the font's languages are unknown. */
    fun supportLanguage(language: String): Boolean? =
        supportLanguages?.any { it.equals(language, ignoreCase = true) }

    companion object {
        /** Where downloaded and imported font files are kept. */
        val FONTS_DIR: File
            get() = File(BaseApp.getInstance().filesDir, "fonts").apply { mkdirs() }

        fun fromFontConfigItem(item: FontConfigItem): ReaderFont {
            val extension = item.url.substringAfterLast('/').substringAfterLast('.', "ttf")
            return ReaderFont(
                fontName = item.name,
                fontFamily = item.fontFamily.ifBlank { item.name },
                source = Source.SERVER,
                fontRelativePath = "${item.md5.ifBlank { item.id.toString() }}.$extension",
                md5 = item.md5,
                serverId = item.id,
                serverUrl = item.url,
                serverPlatform = item.platform,
                serverSequence = item.sequence,
                groupName = item.groupName,
                supportLanguages = item.supportLanguages,
            )
        }

        /** The family is the md5, so two imports of different files never share a family. */
        fun createImportedFont(name: String, md5: String, extension: String, importedAt: Long) = ReaderFont(
            fontName = name,
            fontFamily = md5,
            source = Source.IMPORTED,
            fontRelativePath = "$md5.$extension",
            md5 = md5,
            importedAt = importedAt,
        )
    }
}
