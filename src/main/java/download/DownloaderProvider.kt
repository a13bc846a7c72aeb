package download

import com.solviria.app.core.handler.download.HttpDownloader
import com.solviria.app.core.handler.download.IDownloader

/** The app's downloaders: one shared, and one each for books and third-party books. */
object DownloaderProvider {
    val downloader: IDownloader by lazy { HttpDownloader(maxConcurrent = 3) }

    fun createBookDownloader(): IDownloader = HttpDownloader(maxConcurrent = 2)

    fun createThirdPartyDownloader(): IDownloader = HttpDownloader(maxConcurrent = 2)
}
