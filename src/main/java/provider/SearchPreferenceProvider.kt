package provider

import android.content.Context

/** Hands out the search side's preference store. */
fun interface SearchPreferenceProvider {
    fun get(): SearchPreference
}

/** What the search side keeps on the device: its history, the chosen book sources, the AI example prompts. */
interface SearchPreference {
    suspend fun getSearchRecordListJson(): String
    suspend fun saveSearchRecordJson(json: String)
    suspend fun getBookSourceInfoJson(): String
    suspend fun saveBookSourceInfoJson(json: String)
    suspend fun getExamplePromptsJson(): String
    suspend fun saveExamplePromptsJson(json: String)
}

/** [SearchPreference] in the app's shared preferences; an unset value reads as "". */
class SharedSearchPreference(context: Context) : SearchPreference {
    private val prefs = context.getSharedPreferences("search_pref", Context.MODE_PRIVATE)

    override suspend fun getSearchRecordListJson() = read("search_record_list")
    override suspend fun saveSearchRecordJson(json: String) = write("search_record_list", json)
    override suspend fun getBookSourceInfoJson() = read("book_source_info")
    override suspend fun saveBookSourceInfoJson(json: String) = write("book_source_info", json)
    override suspend fun getExamplePromptsJson() = read("ai_example_prompts")
    override suspend fun saveExamplePromptsJson(json: String) = write("ai_example_prompts", json)

    private fun read(key: String): String = prefs.getString(key, null).orEmpty()

    private fun write(key: String, json: String) = prefs.edit().putString(key, json).apply()
}
