/*
 * Runs DAO queries against a Room database without generated code. list and exec open a read-only
 * or a write connection through performSuspending and hand it to select or run. Those rewrite each
 * :name in the SQL into placeholders and collect the matching values in order. prepare then binds
 * the values by Kotlin type, and Row reads result columns by name. insert and update build their
 * own INSERT OR / UPDATE OR statements from column-value pairs, and insertAll writes several rows
 * in one write block.
 */
package data.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * What Room's generated DAO code does for a query: the `:name` arguments of the DAO's SQL become
 * `?` (a list one `?` per item) and are bound in their order of appearance.
 */
internal object DaoSql {
    /**
     * Matches a colon followed by an identifier; group 1 is the name looked up in the args map.
     */
    private val NAMED = Regex(":([A-Za-z_][A-Za-z0-9_]*)")

    /**
     * Runs as a read-only call outside a transaction. read is called once per result row, with the
     * same Row each time.
     */
    suspend fun <T> list(db: RoomDatabase, sql: String, args: Map<String, Any?> = emptyMap(), read: (Row) -> T): List<T> =
        performSuspending(db, true, false) { connection -> select(connection, sql, args, read) }

    /**
     * Opens a write connection in a transaction and steps the statement once; any result rows are
     * ignored.
     */
    suspend fun exec(db: RoomDatabase, sql: String, args: Map<String, Any?> = emptyMap()) {
        performSuspending(db, false, true) { connection -> run(connection, sql, args) }
    }

    /** INSERT (OR [conflict]) of one row; returns its rowid. */
    fun insert(connection: SQLiteConnection, table: String, conflict: String, columns: List<Pair<String, Any?>>): Long {
        // Column names are backtick-quoted, and the values are bound in the same order as the
        // pairs.
        val names = columns.joinToString(",") { "`${it.first}`" }
        val marks = columns.joinToString(",") { "?" }
        prepare(connection, "INSERT OR $conflict INTO `$table` ($names) VALUES ($marks)", columns.map { it.second }).use { it.step() }
        // last_insert_rowid() is read on the same connection right after the insert, so it gives
        // that insert's rowid.
        return connection.prepare("SELECT last_insert_rowid()").use { it.step(); it.getLong(0) }
    }

    /**
     * Every row goes in within one transaction. The result is the rowid of the last row, or -1
     * when rows is empty.
     */
    suspend fun insertAll(db: RoomDatabase, table: String, conflict: String, rows: List<List<Pair<String, Any?>>>): Long =
        performSuspending(db, false, true) { connection ->
            var id = -1L
            rows.forEach { id = insert(connection, table, conflict, it) }
            id
        }

    /** UPDATE OR [conflict] of the row whose [key] column matches. */
    suspend fun update(db: RoomDatabase, table: String, conflict: String, key: String, columns: List<Pair<String, Any?>>) {
        val set = columns.joinToString(",") { "`${it.first}` = ?" }
        // The key column must be among the columns or first() throws. Its value is bound twice:
        // once in SET and once more as the last ? of the WHERE.
        val keyValue = columns.first { it.first == key }.second
        performSuspending(db, false, true) { connection ->
            prepare(connection, "UPDATE OR $conflict `$table` SET $set WHERE `$key` = ?", columns.map { it.second } + listOf(keyValue))
                .use { it.step() }
        }
    }

    /**
     * Row wraps the live statement, so read must copy values out before the next step(). The
     * statement is closed when use ends, so a Row must not be kept after that.
     */
    fun <T> select(connection: SQLiteConnection, sql: String, args: Map<String, Any?>, read: (Row) -> T): List<T> =
        statement(connection, sql, args).use { stmt ->
            val row = Row(stmt)
            buildList { while (stmt.step()) add(read(row)) }
        }

    private fun run(connection: SQLiteConnection, sql: String, args: Map<String, Any?>) {
        statement(connection, sql, args).use { it.step() }
    }

    private fun statement(connection: SQLiteConnection, sql: String, args: Map<String, Any?>): SQLiteStatement {
        val values = mutableListOf<Any?>()
        // Each occurrence gets its own placeholders and values, even for a repeated name. For
        // example, "id IN (:ids) AND x = :x" with ids=[a,b] and x=5 becomes "id IN (?,?) AND x =
        // ?" with values [a,b,5]. A name missing from args binds null.
        val expanded = NAMED.replace(sql) { match ->
            val value = args[match.groupValues[1]]
            // A collection becomes one ? per item, so an empty collection leaves nothing between
            // the parentheses.
            if (value is Collection<*>) {
                values.addAll(value)
                value.joinToString(",") { "?" }
            } else {
                values.add(value)
                "?"
            }
        }
        return prepare(connection, expanded, values)
    }

    private fun prepare(connection: SQLiteConnection, sql: String, values: List<Any?>): SQLiteStatement {
        val stmt = connection.prepare(sql)
        // SQLite parameters are 1-based, hence i + 1. Booleans are stored as 1/0 and enums by
        // name; any other type throws before the statement is returned.
        values.forEachIndexed { i, value ->
            when (value) {
                null -> stmt.bindNull(i + 1)
                is String -> stmt.bindText(i + 1, value)
                is Boolean -> stmt.bindLong(i + 1, if (value) 1L else 0L)
                is Int -> stmt.bindLong(i + 1, value.toLong())
                is Long -> stmt.bindLong(i + 1, value)
                is Double -> stmt.bindDouble(i + 1, value)
                is Float -> stmt.bindDouble(i + 1, value.toDouble())
                is Enum<*> -> stmt.bindText(i + 1, value.name)
                else -> error("Can't bind ${value::class}")
            }
        }
        return stmt
    }

    /** The current row of a query, read by column name. */
    class Row(private val stmt: SQLiteStatement) {
        /**
         * The column index is looked up on every read, and an unknown name throws.
         */
        private fun index(name: String) = getColumnIndexOrThrow(stmt, name)
        fun isNull(name: String) = stmt.isNull(index(name))
        fun text(name: String): String = stmt.getText(index(name))
        /**
         * The null check comes first so that a NULL column gives null rather than a value read
         * from it.
         */
        fun textOrNull(name: String): String? = if (isNull(name)) null else text(name)
        fun long(name: String): Long = stmt.getLong(index(name))
        fun longOrNull(name: String): Long? = if (isNull(name)) null else long(name)
        /**
         * Reads the column as a Long and narrows it, so values outside the Int range wrap.
         */
        fun int(name: String): Int = long(name).toInt()
        fun intOrNull(name: String): Int? = longOrNull(name)?.toInt()
        fun bool(name: String): Boolean = long(name) != 0L
        fun double(name: String): Double = stmt.getDouble(index(name))
        /**
         * Reads by position, for unnamed result columns such as an aggregate.
         */
        fun longAt(index: Int): Long = stmt.getLong(index)
    }
}
