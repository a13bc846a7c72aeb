/*
 * Reads and reports reading statistics through POST calls under /stat/reading rather than /api. It
 * covers today's stats, marking use of the statistics feature, finished reading, the daily target
 * time, interval time uploads, and merging guest daily stats.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.MergeGuestDailyStatRequest
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.request.ReadingDotRequest
import com.solviria.app.data.model.dto.request.SetTargetReadingTimeRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * getTodayReadingStat and setUseStatisticFunTime are POSTs with no body. intervalDot takes a list,
 * so several offline reading intervals upload in one request.
 */
interface ReadingStatApi {

    /**
     * 获取今日阅读统计信息
     */
    @POST("/stat/reading/getTodayReadingStat")
    suspend fun getTodayReadingStat(): ApiResponse<TodayReadingStatDTO>

    /**
     * 设置使用统计功能的时间
     */
    @POST("/stat/reading/setUseStatisticFunTime")
    suspend fun setUseStatisticFunTime(): ApiResponse<Any>

    /**
     * 提交完成阅读
     */
    @POST("/stat/reading/finished")
    suspend fun reportFinished(@Body request: ReadingDotRequest): ApiResponse<Any>

    /**
     * 设置用户今日目标阅读时长
     */
    @POST("/stat/reading/setTargetReadingTime")
    suspend fun setTargetReadingTime(@Body request: SetTargetReadingTimeRequest): ApiResponse<Any>

    /**
     * 上传阅读时长
     */
    @POST("/stat/reading/intervalDot")
    suspend fun intervalDot(@Body request: List<OfflineReadingDotRequest>): ApiResponse<Any>

    /**
     * 合并游客每日阅读统计
     */
    @POST("/stat/reading/mergeGuestDailyStat")
    suspend fun mergeGuestDailyStat(@Body request: MergeGuestDailyStatRequest): ApiResponse<Any>
}
