package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

/** One message of an AI conversation; date and time order a page, localSeq breaks ties. */
@Entity(tableName = "conversation")
data class ConversationEntity(
    @PrimaryKey val id: Long,
    val bookId: String,
    val sessionId: String? = null,
    val content: String,
    @ColumnInfo(name = "message_type") val messageType: ConversationMessageType,
    val voteStatus: ConversationVoteStatus = ConversationVoteStatus.NONE,
    val date: String,
    val time: String,
    val localSeq: Long = 0,
)
