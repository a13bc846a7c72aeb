package com.solviria.app.env

import com.solviria.app.core.env.Environment

/** The current [environment] with its [config]; names stores apart per environment. */
class EnvManager<C>(val environment: Environment, val config: C) {
    fun dataStoreName(name: String): String = name + environment.suffix
}
