package com.solviria.reader.nativ.legado.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Total reading time of a book and when it was last read (epoch millis). */
@Entity(tableName = "read_record")
data class ReadRecord(
    @PrimaryKey val bookName: String,
    val readTime: Long = 0,
    val lastRead: Long = 0,
)
