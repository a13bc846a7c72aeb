/*
 * Wraps the RAG build endpoints of RagApi and turns each API response into a Result, running the
 * call on the IO dispatcher. A response code of 0 counts as success. Any other code becomes
 * Result.Failed carrying the server code and message. Any thrown error is logged and returned as
 * Result.Error. The Retrofit service is created lazily on first use and shared by both calls.
 */
package com.solviria.app.reader.data.datasource.remote.rag

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.network.request.RagBuildRequest
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import ek.RagApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import sg.ApiUtils
import network.RetrofitClient

/**
 * RAG 构建远程数据源
 * 负责调用构建相关的接口
 */
class RagBuildDataSource(
    private val retrofitClient: RetrofitClient
) {

    /**
     * Built on first access, so constructing the data source does not call retrofitClient.create.
     */
    private val apiService: RagApi by lazy {
        retrofitClient.create(RagApi::class.java)
    }

    suspend fun getBuildStatus(md5: String): Result<RagStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val apiResponse = apiService.getBuildStatus(md5)
                // With code 0 the payload is unwrapped. A null payload yields an empty list only
                // if RagStatusResponse is a Collection type, otherwise Result.EmptyData.
                return@withContext if (apiResponse.code == 0) {
                    val data = ApiUtils.unwrap(apiResponse)
                    if (data == null) {
                        if (Collection::class.java.isAssignableFrom(RagStatusResponse::class.java)) {
                            Result.Success(emptyList<RagStatusResponse>() as RagStatusResponse)
                        } else {
                            Result.EmptyData()
                        }
                    } else {
                        Result.Success(data)
                    }
                } else {
                    Result.Failed(apiResponse.code, apiResponse.message)
                }
            } catch (e: Throwable) {
                Logger.logException("OKHTTP", "executeRequest: e=${e.message}", e)
                // Throwables that are not Exceptions, such as Errors, are wrapped so that
                // Result.Error always receives an Exception.
                return@withContext Result.Error(e as? Exception ?: Exception(e))
            }
        }
    }

    suspend fun startBuild(bookId: String): Result<Any> {
        return withContext(Dispatchers.IO) {
            try {
                val apiResponse = apiService.startBuild(RagBuildRequest(bookId))
                return@withContext if (apiResponse.code == 0) {
                    ApiUtils.unwrap(apiResponse)
                    // Success carries Unit rather than the response payload.
                    Result.Success(Unit)
                } else {
                    Result.Failed(apiResponse.code, apiResponse.message)
                }
            } catch (e: Throwable) {
                Logger.logException("OKHTTP", "executeRequest: e=${e.message}", e)
                return@withContext Result.Error(e as? Exception ?: Exception(e))
            }
        }
    }

    companion object
}
