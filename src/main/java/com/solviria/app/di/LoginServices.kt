package com.solviria.app.di

import com.solviria.app.data.datasource.local.note.db.NoteDataSource
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.data.db.manager.AppDBManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Who is signed in and how, as the login-type handler last set it. */
class UserSessionManager {
    private val userId = MutableStateFlow("")
    private val loginType = MutableStateFlow(LoginType.UNDEFINED)
    val userIdFlow: StateFlow<String> = userId.asStateFlow()
    val loginTypeFlow: StateFlow<LoginType> = loginType.asStateFlow()

    fun setUserId(id: String) { userId.value = id }

    fun setLoginType(type: LoginType) { loginType.value = type }
}

/** The account's local data: a guest's rows moved to the member, the user id the reader keeps records under. */
class AccountManager(private val dbManager: com.solviria.data.db.manager.ReadinDatabaseManager) {
    private val readerUserId = MutableStateFlow<String?>(null)
    val readerUserIdFlow: StateFlow<String?> = readerUserId.asStateFlow()

    suspend fun migrateGuestData(guestUserId: String, userId: String) =
        dbManager.migrateGuestDataIfExists(guestUserId, userId)

    /** The signed-in user's database opens before the reader is handed the user. */
    fun setUserIdForReader(userId: String) {
        dbManager.openDatabase(userId)
        readerUserId.value = userId
    }

    /** Signed out: the reader keeps records under no member. */
    fun clear() { readerUserId.value = null }
}

/** The signed-in user's notes: each book that holds changes not yet on the server is synced. */
class NoteManager internal constructor(private val local: NoteDataSource, private val notes: INoteRepository) {
    suspend fun syncNotes(userId: String) {
        logging.Logger.d("NoteManager", "syncNotes: userId=$userId")
        local.getBookIdsOfUnSyncedNotes().forEach(notes::syncNotesByBookId)
    }
}

/** A member's account data fetched again after sign-in. */
fun syncMemberDataAfterLogin(container: AppContainer) {
    container.userRepository.refreshUserInfo()
    container.valneTroService.fetchCloneVoices()
}
