package ll

import kg.CoreDirManager
import java.io.File

/** Where the clone flow keeps its sample recording on the device. */
interface LocalCloneSource {
    /** The file a sample is recorded into; a new recording overwrites it. */
    fun recordingFile(): File
}

class LocalFileSource(private val dirs: CoreDirManager) : LocalCloneSource {
    override fun recordingFile(): File = File(dirs.dir("valnetro"), "sample_record.m4a")
}
