package app

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.di.AppContainer

/** The app's signed-in user, as pages ask after it. */
object AppState {
    fun currentUser(): CurrentUser = CurrentUser

    object CurrentUser {
        fun session(): Session = Session
    }

    object Session {
        /** A guest or a member is signed in. */
        fun isLoggedIn(): Boolean =
            (BaseApp.getInstance().getAppContainer() as? AppContainer)?.userRepository?.getLoginInfo()?.isLoggedIn() == true
    }
}
