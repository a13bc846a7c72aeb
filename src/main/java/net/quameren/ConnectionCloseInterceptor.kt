/*
 * An OkHttp interceptor that copies each request with a Connection: close header added before
 * passing it down the chain.
 */
package net.quameren

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 追加 Connection: close 头，禁用连接复用
 */
class ConnectionCloseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder().addHeader("Connection", "close").build())
    }
}
