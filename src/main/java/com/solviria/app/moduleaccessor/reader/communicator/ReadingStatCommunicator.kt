package com.solviria.app.moduleaccessor.reader.communicator

import app.reader.repository.ReadingRecordRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.user.IUserRepository

/** The reader's reading record, kept by the app's reading statistics for the signed-in user. */
class ReadingStatCommunicator(
    private val userRepository: IUserRepository,
    private val readingStatRepository: IReadingStatRepository,
) : ReadingRecordRepository
