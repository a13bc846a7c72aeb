package engine

import android.content.Context
import com.solviria.app.reader.engine.EngineId

/** The engine chosen on the debug page in place of the default one; none when cleared. */
object EngineOverrideStore {
    private const val PREFS = "debug_engine_override"
    private const val KEY = "engine"

    fun getOverride(context: Context): EngineId? =
        prefs(context).getString(KEY, null)?.let { name -> EngineId.entries.firstOrNull { it.name == name } }

    fun setOverride(context: Context, engineId: EngineId) {
        prefs(context).edit().putString(KEY, engineId.name).apply()
    }

    fun clearOverride(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
