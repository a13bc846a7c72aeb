package com.solviria.app.data.repository.conversion

/** The AI conversation and book conversion the app runs for the reader. */
interface IConversationRepository
