/*
 * Sends analytics events to an ELK endpoint. init builds an HTTP reporter for the report URL and
 * wraps it in ElkEventReporter, which gets the upload batch size and memory cap. It also loads the
 * common static and dynamic data. logEvent merges the common data, optional network info and the
 * event fields into an EventReport and passes it to the analytics reporter. Apart from init, every
 * public method checks initialized first and only logs a warning if it is false. Exceptions in
 * init and logEvent are logged, not thrown.
 */
package elk

import analytics.elk.EventReporter as ElkAnalytics
import analytics.elk.ElkEventReporter
import android.content.Context
import app.report.HttpEventReporter
import app.report.NetInfoProvider
import com.solviria.mid.elk.model.AnalyticsInitParams
import com.solviria.mid.elk.model.EventData
import com.solviria.mid.elk.model.EventReport
import elk.common.CommonDynamicData
import elk.common.CommonStaticData
import elk.common.EventCommonDataProvider
import logging.ElkLogging
import logging.Logger
import app.event.EventReporter

/**
 * 埋点管理类，[init] 完成后才能 [logEvent]。多个 ELK 系统可多个实例、差异化配置。
 *
 * 使用方法：
 *
 * ElkHandlerHolder.setHandler(ReadinElkHandler(context).apply {
 * init(params = Params(...))
 * updateDynamicData(...)
 * })
 *
 * ElkHandlerHolder.getHandler()?.logEvent(...)
 */
class ReadinElkHandler(private val appContext: Context) : ElkHandler {

    /**
     * commonStaticData and commonDynamicData have no defaults and must be supplied.
     */
    data class Params(
        /** 日志处理类，默认为 [ElkLogging.DefaultLogHandler] */
        val logHandler: ElkLogging.LogHandler = ElkLogging.DefaultLogHandler(),
        /** Elk 平台上报地址 */
        val elkReportUrl: String = "https://elk.example:8443",
        /** 上报事件最小数量，默认为 5 */
        val minDataSizeToUpload: Int = 5,
        /** 内存中事件的最大缓存数量，默认为 100 */
        val maxDataSizeInMemory: Int = 100,
        /** 公共固定数据 */
        val commonStaticData: CommonStaticData,
        /** 公共动态数据 */
        val commonDynamicData: CommonDynamicData
    )


    /**
     * Set only as the last step of a successful init. If any step throws, it stays false and init
     * can be called again.
     */
    @Volatile
    private var initialized: Boolean = false
    private var params: Params? = null
    private val commonData = EventCommonDataProvider()
    /**
     * Assigned only in init. The initialized checks keep every other method from reading it before
     * then.
     */
    private lateinit var elkAnalytics: ElkAnalytics
    private val netInfoProvider = NetInfoProvider(appContext)

    /**
     * Kept so updateElkReportUrl can change the target address after init.
     */
    private lateinit var elkEventReporter: EventReporter

    /**
     * Passes the log handler, minimum upload count and in-memory cap from params, and sends
     * uploads through the given reporter.
     */
    private fun createElkAnalytics(
        params: Params,
        reporter: EventReporter
    ): ElkAnalytics {
        return ElkEventReporter(appContext).apply {
            init(
                AnalyticsInitParams(params.logHandler).apply {
                    setUploadDataMinCount(params.minDataSizeToUpload)
                    setMaxDataSizeInMemory(params.maxDataSizeInMemory)
                },
                reporter
            )
        }
    }

    private fun createReporter(params: Params): EventReporter {
        return HttpEventReporter().apply {
            init(EventReporter.ReportParams(params.elkReportUrl))
        }
    }

    override fun logEvent(eventType: String, eventValue: Map<String, Any>?, needNetInfo: Boolean) {
        if (!initialized) {
            Logger.warn(
                "ReadinElkHandler",
                "logEvent: init first"
            )
            return
        }
        // Any failure while building or reporting the event is logged and the event is dropped.
        // The caller never sees an exception.
        try {
            val eventCommonData = commonData.buildCommonData()
            // Network info is gathered only when the caller asks for it.
            val eventNetInfo = if (needNetInfo) netInfoProvider.getNetInfo() else null
            val eventData = EventData(
                eventType = eventType,
                eventValue = eventValue ?: emptyMap(),
                netInfo = eventNetInfo
            )
            val report = EventReport(
                eventCommonData, eventData
            )
            elkAnalytics.reportEvent(report)
        } catch (e: Exception) {
            Logger.error("ReadinElkHandler", "logEvent: e=", e)
        }
    }


    /**
     * 初始化，仅允许 init 一次。
     * 初始化完成后才能 logEvent 等其他方法调用
     */
    fun init(params: Params) {
        // A second call is ignored. After init, use updateDynamicData and updateElkReportUrl to
        // change settings.
        if (initialized) {
            Logger.warn(
                "ReadinElkHandler",
                "init: already initialized"
            )
            return
        }
        try {
            this.params = params
            this.elkEventReporter = createReporter(params)
            this.elkAnalytics = createElkAnalytics(params, elkEventReporter)
            commonData.setStaticData(params.commonStaticData)
            commonData.setDynamicData(params.commonDynamicData)
            // Set only after every step above has succeeded, so a half-built instance never counts
            // as initialized.
            initialized = true
            Logger.info("ReadinElkHandler", "init: params=${params}")
        } catch (e: Exception) {
            Logger.error("ReadinElkHandler", "init: e=", e)
        }
    }

    /**
     * 仅更新公共动态数据
     */
    fun updateDynamicData(data: CommonDynamicData) {
        if (!initialized) {
            Logger.warn(
                "ReadinElkHandler",
                "updateDynamicData: init first"
            )
            return
        }
        Logger.info("ReadinElkHandler", "updateDynamicData: data=${data}")
        // Replaces the dynamic part of the common data. Static data keeps the values set in init.
        commonData.setDynamicData(data)
    }


    /**
     * 更新 Elk 上报地址
     */
    fun updateElkReportUrl(elkReportUrl: String) {
        if (!initialized) {
            Logger.warn(
                "ReadinElkHandler",
                "updateElkReportUrl: init first"
            )
            return
        }
        // Only the URL changes. The batch size and memory cap from init stay in effect.
        elkEventReporter.updateReportUrl(elkReportUrl)
        Logger.info("ReadinElkHandler", "updateElkReportUrl: elkReportUrl=${elkReportUrl}")
    }

    override fun flush() {
        // The debug line is written even when the handler is not initialized.
        Logger.debug("ReadinElkHandler", "flush")
        if (!initialized) {
            Logger.warn(
                "ReadinElkHandler",
                "flush: init first"
            )
            return
        }
        elkAnalytics.flush()
    }

    companion object
}
