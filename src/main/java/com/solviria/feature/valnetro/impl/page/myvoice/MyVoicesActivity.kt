package com.solviria.feature.valnetro.impl.page.myvoice

import androidx.appcompat.app.AppCompatActivity
import navigation.NavigationRequest

/** The user's cloned voices. */
class MyVoicesActivity : AppCompatActivity() {
    companion object {
        fun launcher() = NavigationRequest(MyVoicesActivity::class.java)
    }
}
