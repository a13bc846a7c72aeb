// Stand-in for React Native's com.facebook.react.ReactApplication (host not rebuilt here).
package com.facebook.react

interface ReactApplication {
    fun getReactHost(): ReactHost
}
