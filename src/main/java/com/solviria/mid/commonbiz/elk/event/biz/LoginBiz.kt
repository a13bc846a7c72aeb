package com.solviria.mid.commonbiz.elk.event.biz

/** The sign-in method a login report names. */
enum class LoginMethod(val value: String) { GOOGLE("google"), WECHAT("wechat") }

/** Where a login failed: the platform SDK or the app's API. */
enum class LoginStage(val value: String) { SDK("sdk"), API("api") }
