package testing

import kotlinx.coroutines.runBlocking
import testing.AppOnBackend.awaitOnMain

/** Members of the backend stand-in whose plan holds voice cloning. */
object CloneMembers {
    /** Signs the app in as the member [code] names and grants them cloning: their token. */
    fun signIn(code: String): String {
        val container = AppOnBackend.container()
        runBlocking { container.userRepository.wechatLogin(code) }
        // The member's own database opens after the sign-in; "my voices" are kept there.
        awaitOnMain { container.accountManager.readerUserIdFlow.value.takeIf { it == container.userRepository.getLoginInfo().userId } }
        val (token, member) = AppOnBackend.server.accounts.userTokens.entries.last().toPair()
        AppOnBackend.server.clones.entitled += member
        return token
    }

    /** A voice the member of [token] cloned elsewhere from a sample with sound in it: its id. */
    fun cloneElsewhere(token: String, fileId: String): String {
        val clones = AppOnBackend.server.clones
        clones.samples[fileId] = byteArrayOf(1, 2)
        clones.route("POST", "/api/listening/voices/clones/tasks", mapOf("x-token" to token), mapOf("fileId" to fileId))
        return clones.voices.keys.last()
    }
}
