// Stand-in for React Native's com.facebook.react.ReactHost: a plain host with no JS runtime.
package com.facebook.react

import android.app.Application

open class ReactHost(val application: Application)
