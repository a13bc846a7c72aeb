// Stand-in for the React Native host module's ReactHostProvider: builds a plain ReactHost.
package com.solviria.rn.host

import android.app.Application
import com.facebook.react.ReactHost

object ReactHostProvider {
    fun createReactHost(application: Application): ReactHost = ReactHost(application)
}
