package loginstate

/** The login pages' state, registered in the ServiceLocator; a new user's login resets it. */
interface LoginStateStore {
    fun reset()
}
