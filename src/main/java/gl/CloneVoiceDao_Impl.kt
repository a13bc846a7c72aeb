/*
 * Maps CloneVoiceEntity rows to and from a clone_voice table through DaoSql. Every read and write
 * passes through table() first, so callers need no setup call. Writes also pass through write(),
 * which bumps the counter only after their SQL returns. The demo audio list is kept as JSON text
 * in one column, built by columns() and parsed by read().
 */
package gl

import androidx.room.RoomDatabase
import app.valnetro.model.CloneVoiceEntity
import com.solviria.feature.valnetro.api.model.DemoAudio
import data.dao.DaoSql
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloned voices' table in one app database, written by hand like the app's other DAOs: made on
 * first use; every write bumps [changes], which [observeAll] re-runs on.
 */
class CloneVoiceDao_Impl(private val db: RoomDatabase) : CloneVoiceDao {
    /**
     * Starting at 0 means a new collector of observeAll gets the current list at once, without
     * waiting for a write.
     */
    private val changes = MutableStateFlow(0)
    private val tableLock = Mutex()
    private var tableMade = false

    private suspend fun table() = tableLock.withLock {
        // The flag is checked under the lock, so two first callers that race run TABLE only once.
        if (tableMade) return@withLock
        DaoSql.exec(db, TABLE)
        tableMade = true
    }

    private suspend fun write(block: suspend () -> Unit) {
        table()
        block()
        // This bump is skipped when block throws, so a failed write causes no re-read.
        changes.value++
    }

    private fun read(r: DaoSql.Row) = CloneVoiceEntity(
        r.text("voiceId"), r.textOrNull("ttsId"), r.textOrNull("title"), r.textOrNull("portrait"),
        r.textOrNull("demoAudioJson")?.let(::demoAudios), r.textOrNull("lang"), r.intOrNull("status"),
        r.longOrNull("createdAt"), r.longOrNull("updatedAt"),
    )

    override fun observeAll(): Flow<List<CloneVoiceEntity>> = changes.map { getAll() }

    override suspend fun getAll(): List<CloneVoiceEntity> {
        table()
        return DaoSql.list(db, "SELECT * FROM clone_voice ORDER BY createdAt DESC", emptyMap(), ::read)
    }

    override suspend fun get(voiceId: String): CloneVoiceEntity? {
        table()
        return DaoSql.list(db, "SELECT * FROM clone_voice WHERE voiceId = :voiceId", mapOf("voiceId" to voiceId), ::read).firstOrNull()
    }

    override suspend fun upsert(entity: CloneVoiceEntity) = write {
        DaoSql.insertAll(db, "clone_voice", "REPLACE", listOf(columns(entity)))
    }

    override suspend fun replaceAll(entities: List<CloneVoiceEntity>) = write {
        // The delete and the insert share one bump, and an empty entities list leaves the table
        // empty.
        DaoSql.exec(db, "DELETE FROM clone_voice")
        DaoSql.insertAll(db, "clone_voice", "REPLACE", entities.map(::columns))
    }

    override suspend fun delete(voiceId: String) = write {
        DaoSql.exec(db, "DELETE FROM clone_voice WHERE voiceId = :voiceId", mapOf("voiceId" to voiceId))
    }

    private fun columns(e: CloneVoiceEntity) = listOf(
        "voiceId" to e.voiceId, "ttsId" to e.ttsId, "title" to e.title, "portrait" to e.portrait,
        "demoAudioJson" to e.demoAudioList?.let(::demoAudioJson), "lang" to e.lang, "status" to e.status,
        "createdAt" to e.createdAt, "updatedAt" to e.updatedAt,
    )

    /**
     * A null text or duration drops its key, since org.json's put removes a key given null;
     * demoAudios relies on has() for exactly that case.
     */
    private fun demoAudioJson(list: List<DemoAudio>): String = JSONArray(list.map { audio ->
        JSONObject().put("url", audio.url).put("text", audio.text).put("duration", audio.duration)
    }).toString()

    private fun demoAudios(json: String): List<DemoAudio> = JSONArray(json).let { array ->
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // optString gives "" and optLong gives 0 for a missing key, so takeIf with has() turns
            // absence into null: {"url":"u","duration":900} gives text null and duration 900.
            DemoAudio(o.getString("url"), o.optString("text").takeIf { o.has("text") }, o.optLong("duration").takeIf { o.has("duration") })
        }
    }

    private companion object {
        const val TABLE = "CREATE TABLE IF NOT EXISTS `clone_voice` (`voiceId` TEXT NOT NULL, `ttsId` TEXT, `title` TEXT, " +
            "`portrait` TEXT, `demoAudioJson` TEXT, `lang` TEXT, `status` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, " +
            "PRIMARY KEY(`voiceId`))"
    }
}
