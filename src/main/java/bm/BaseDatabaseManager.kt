package bm

import android.content.Context
import androidx.room.RoomDatabase
import com.solviria.app.core.env.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the database of the signed-in user in [environment]; null until [openDatabase]. */
abstract class BaseDatabaseManager<T : RoomDatabase>(
    protected val context: Context,
    protected val environment: Environment,
) {
    protected val tag: String = javaClass.simpleName
    private val databaseState = MutableStateFlow<T?>(null)

    val database: T?
        get() = databaseState.value

    /** The current database, then each one opened or closed after it. */
    fun databaseStateFlow(): StateFlow<T?> = databaseState.asStateFlow()

    /** Makes [userId]'s database the current one. */
    fun openDatabase(userId: String) {
        databaseState.value = createDatabase(context, environment, userId)
    }

    fun closeDatabase() {
        databaseState.value = null
    }

    abstract fun createDatabase(context: Context, env: Environment, userId: String): T
}
