package com.solviria.app.moduleaccessor.reader.communicator

import app.reader.repository.ConversationRepository
import com.solviria.app.core.network.sse.SseManager
import com.solviria.app.data.repository.conversion.IConversationRepository

/** The reader's conversation repository, on the app's conversation repository and its event streams. */
class ConversationCommunicator(
    private val conversationRepository: IConversationRepository,
    private val sseManager: SseManager,
) : ConversationRepository
