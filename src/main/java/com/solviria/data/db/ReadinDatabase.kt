package com.solviria.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.entity.LibraryGroupEntity
import data.dao.BookDao
import data.dao.LibraryGroupDao
import java.util.concurrent.ConcurrentHashMap

/** One database per user id: the shelf's books and groups. */
@Database(entities = [BookEntity::class, LibraryGroupEntity::class], version = 1, exportSchema = false)
abstract class ReadinDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao

    abstract fun libraryGroupDao(): LibraryGroupDao

    companion object {
        private val instances = ConcurrentHashMap<String, ReadinDatabase>()

        fun databaseName(userId: String): String = "readin_$userId.db"

        /** The open database of [userId], opened on first use. */
        fun create(context: Context, userId: String): ReadinDatabase =
            instances.getOrPut(userId) {
                Room.databaseBuilder(context.applicationContext, ReadinDatabase::class.java, databaseName(userId))
                    .fallbackToDestructiveMigration(true)
                    .build()
            }

        fun release(userId: String) {
            instances.remove(userId)?.close()
        }
    }
}
