/*
 * Creates Retrofit API services on one base URL through one OkHttp client, which gets 15 s connect
 * and 30 s read timeouts and the given interceptors added in list order.
 */
package network

import com.solviria.app.core.utils.MoshiProvider
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/** The client every Retrofit API of the app is created through, on one base URL. */
class RetrofitClient(
    val baseUrl: String,
    interceptors: List<Interceptor> = emptyList(),
) {
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply { interceptors.forEach { addInterceptor(it) } }
        .build()

    /**
     * Retrofit tries converters in the order added, so String and primitive bodies go through the
     * scalars converter and all other types fall to Moshi.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.moshi))
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
