/*
 * Runs the read-aloud sleep timer on top of a shared timer service. The service's event stream is
 * narrowed to the "tts_timer" id, and each event becomes a CountdownUiState update, a volume
 * action or an analytics report. When that timer finishes, a second 30-second timer starts on the
 * same service. If it finishes before onUserOperationDetected stops it, screenDimmedFlow turns
 * true until resetScreenDim clears it. Volume is reduced once 30 seconds or less remain and is
 * restored on finish, stop or error. Callers start, stop, pause and resume the timer through the
 * public methods, all keyed by the "tts_timer" id.
 */
package com.solviria.app.reader.tts

import analytics.AnalyticsEvent
import analytics.ReaderEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.timer.TimerEvent
import com.solviria.app.core.timer.TimerException
import com.solviria.app.core.timer.TimerService
import com.solviria.app.core.timer.TimerServiceProvider
import com.solviria.app.core.timer.TimerState
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.uistate.CountdownUiState
import com.solviria.app.reader.page.uistate.TimerDialogState
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import logging.Logger

/**
 * isMenuExpanded is read only when a new UI state is built, and a null flow counts as collapsed.
 * hasMediaService decides whether a finished timer emits the timer-up analytics event.
 */
class TimerManager(
    private val coroutineScope: CoroutineScope,
    private val isMenuExpanded: StateFlow<Boolean>? = null,
    val hasMediaService: () -> Boolean
) {


    /**
     * Both the TTS timer and the user-operation detection timer live in this one service and are
     * told apart only by their id strings.
     */
    private val timerService: TimerService = TimerServiceProvider.getTimerService()
    
    private val volumeManager = VolumeManager(coroutineScope)
    
    // 熄屏状态
    private val _screenDimmed = MutableStateFlow(false)
    /**
     * Set to true only when the detection timer finishes, and set back to false only by
     * resetScreenDim.
     */
    val screenDimmedFlow = _screenDimmed.asStateFlow()
    
    // 用户操作检测相关
    private var userOperationActive = false
    /**
     * userOperationActive blocks a second detection timer from starting while one is pending.
     * userOperationJob holds the coroutine that watches the detection timer's events.
     */
    private var userOperationJob: Job? = null
    
    /**
     * Events from other timer ids arrive here as null, and the collector's else branch ignores
     * them. The flow is shared eagerly with replay 0, so an event is delivered only to collectors
     * subscribed when it is emitted.
     */
    val timerEvents = timerService.events.filterEventsForTtsTimer()

    private val _timerUiState = MutableStateFlow(CountdownUiState.initial())
    val timerUiState = _timerUiState.asStateFlow()

    // 音量控制相关
    private var volumeLowered = false

    /**
     * Runs after the property initializers above, so timerEvents and volumeManager already exist
     * when collection starts.
     */
    init {
        setupTimerEventsListener()
        setupVolumeListener()
    }

    private fun setupTimerEventsListener() {
        coroutineScope.launch {
            timerEvents.collect { event ->
                when (event) {
                    is TimerEvent.Start -> {
                        Logger.d("TimerManager", "定时器启动: duration=${event.durationMillis}ms")
                        // A Start event carries the full duration. Clearing volumeLowered lets
                        // this new countdown trigger its own volume reduction.
                        updateTimerUi(true, event.durationMillis)
                        // 重置音量降低标志
                        resetVolumeLowered()
                    }
                    is TimerEvent.Tick -> {
                        Logger.d("TimerManager", "定时器计时: remaining=${event.remainingMillis}ms")
                        // Tick and Resume both check the fade threshold, so a timer resumed inside
                        // its last 30 seconds can also start the reduction.
                        updateTimerUi(true, event.remainingMillis)
                        // 检查是否需要降低音量
                        lowerVolumeNearEnd(event.remainingMillis)
                    }
                    is TimerEvent.Pause -> {
                        Logger.d("TimerManager", "定时器暂停: remaining=${event.remainingMillis}ms")
                        updateTimerUi(false, event.remainingMillis)
                        // 暂停时停止音量控制
                        volumeManager.stopVolumeControl()
                    }
                    is TimerEvent.Resume -> {
                        Logger.d("TimerManager", "定时器恢复: remaining=${event.remainingMillis}ms")
                        updateTimerUi(true, event.remainingMillis)
                        // 检查是否需要降低音量
                        lowerVolumeNearEnd(event.remainingMillis)
                    }
                    is TimerEvent.Stop -> {
                        Logger.d("TimerManager", "定时器停止")
                        updateTimerUi(false, 0)
                        handleTimerStopped()
                    }
                    is TimerEvent.Finish -> {
                        Logger.d("TimerManager", "定时器完成，启动用户操作检测定时器")
                        // This reads minutes from the current UI state before updateTimerUi below
                        // rewrites it, so the report uses the value shown during the last
                        // countdown.
                        if(!hasMediaService.invoke()){
                            Reader.emitAnalytics(
                                AnalyticsEvent(
                                    eventName = "Reader_Result_TimerUp",
                                    eventParams =
                                        mapOf(
                                            "timer_duration" to timerUiState.value.minutes.toString(),
                                            "play_status" to "0"

                                        )
                                )
                            )
                        }

                        updateTimerUi(false, 0)
                        handleTimerFinished()
                        // 启动30秒的用户操作检测定时器
                        startUserOperationDetectionTimer()
                    }
                    is TimerEvent.Error -> {
                        Logger.e("TimerManager", "定时器错误: ${event.message()}")
                        updateTimerUi(false, 0)
                        handleTimerStopped()
                    }
                    else -> { /* do nothing */ }
                }
            }
        }
    }

    private fun setupVolumeListener() {
        // An empty listener is registered, so this class takes no action on VolumeManager
        // callbacks.
        volumeManager.setListener { }
    }
    
    private fun startUserOperationDetectionTimer() {
        if (userOperationActive) {
            Logger.d("TimerManager", "用户操作检测定时器已在运行")
            return
        }
        
        Logger.d("TimerManager", "启动30秒用户操作检测定时器")
        userOperationActive = true
        
        // 取消之前的任务
        userOperationJob?.cancel()
        
        // 启动30秒的用户操作检测定时器
        timerService.start(30000, "user_operation_detection_timer", "USER_OPERATION_DETECTION")
        
        // 监听30秒定时器完成
        userOperationJob = coroutineScope.launch {
            // This collects the raw service events instead of timerEvents, because timerEvents
            // maps this timer id to null. After Finish, Stop or Error the job keeps collecting
            // until it is cancelled.
            timerService.events.collect { event ->
                if (event.timerId() == "user_operation_detection_timer") {
                    when (event) {
                        is TimerEvent.Finish -> {
                            Logger.d("TimerManager", "用户操作检测定时器完成，30秒内无用户操作，设置熄屏状态")
                            userOperationActive = false
                            _screenDimmed.value = true // 触发熄屏
                        }
                        is TimerEvent.Stop -> {
                            Logger.d("TimerManager", "用户操作检测定时器被停止")
                            userOperationActive = false
                        }
                        is TimerEvent.Error -> {
                            Logger.e("TimerManager", "用户操作检测定时器错误: ${event.message()}")
                            userOperationActive = false
                        }
                        else -> { /* do nothing */ }
                    }
                }
            }
        }
    }

    /**
     * minutes come from the service's total duration, not from the remaining time. For example, a
     * 15-minute timer with 90000 ms left yields minutes 15 and a label formatted from 90000. An
     * Empty or unknown state gives minutes 0.
     */
    private fun updateTimerUi(isTimerRunning: Boolean, remainingTimeMillis: Long) {
        val currentState = getTimerState()
        val totalMillis = when (currentState) {
            is TimerState.Running -> currentState.totalMillis
            is TimerState.Paused -> currentState.totalMillis
            else -> 0L
        }
        // Integer division truncates, so a total of 150000 ms gives 2 minutes.
        val minutes = (totalMillis / 60000).toInt()
        val isTimerMenuExpanded = isMenuExpanded?.value == true
        _timerUiState.value =
            CountdownUiState(
                isTimerMenuExpanded,
                isTimerRunning,
                CountdownUiState.formatRemaining(remainingTimeMillis),
                minutes
            )
    }



    /**
     * With volumeLowered false, a tick at 25000 ms starts a reduction from the current
     * music-stream volume over those 25000 ms. Later ticks skip it because the flag is now set,
     * and a tick at 31000 ms does nothing.
     */
    private fun lowerVolumeNearEnd(remainingTimeMillis: Long) {
        // 计算降低音量的时间阈值
        val lowerVolumeThreshold = 30 * 1000L // 30秒
        val shouldLowerVolume = remainingTimeMillis <= lowerVolumeThreshold
        
        if (shouldLowerVolume && !volumeLowered) {
            Logger.d("TimerManager", "定时器剩余${remainingTimeMillis}ms，开始线性降低音量")
            volumeLowered = true
            
            // 获取当前音量
            val context = com.solviria.app.core.base.app.BaseApp.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
            val currentVolume = context.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
            
            // 开始线性降低音量
            volumeManager.startLinearVolumeReduction(
                initialVolume = currentVolume,
                durationMs = remainingTimeMillis
            )
        }
    }

    /**
     * 只保留 TTS 定时器的事件，其他事件映射为 null
     */
    private fun Flow<TimerEvent>.filterEventsForTtsTimer(): SharedFlow<TimerEvent?> {
        return this
            .map { event ->
                Logger.d("TimerManager", "filter Events:$event")
                // Only the id is checked, so every event type of the TTS timer passes through
                // unchanged.
                if (event.timerId() == "tts_timer") event else null
            }.shareIn(coroutineScope, SharingStarted.Eagerly, replay = 0)
    }

    
    // ========== 定时器完成后的系统操作 ==========
    
    private fun handleTimerFinished() {
        Logger.d("TimerManager", "定时器完成，恢复音量")
        // 定时器完成时恢复音量
        volumeManager.restoreVolume()
        resetVolumeLowered()
    }
    
    private fun handleTimerStopped() {
        Logger.d("TimerManager", "定时器停止，恢复音量")
        // 定时器停止时恢复音量
        volumeManager.restoreVolume()
        resetVolumeLowered()
    }
    
    private fun resetVolumeLowered() {
        volumeLowered = false
    }
    
    // ========== 公共API ==========
    
    /**
     * 获取定时器状态
     */
    fun getTimerState(): TimerState {
        // A TimerException from getState is turned into Empty, so callers treat a missing timer as
        // no timer at all.
        return try {
            timerService.getState("tts_timer")
        } catch (e: TimerException) {
            TimerState.Empty
        }
    }
    
    /**
     * 获取音量管理器实例
     */
    fun getVolumeManager(): VolumeManager {
        return volumeManager
    }
    
    /**
     * The reported duration is the minutes value in the current UI state, which becomes 0 once a
     * state without a total has been rendered.
     */
    fun reportStopTime() {
        Reader.emitAnalytics(
            ReaderEvent(
                eventName = "Reader_Click_StopTime",
                eventParams =
                    mapOf(
                        "timer_duration" to timerUiState.value.minutes.toString()
                    )
            )
        )
    }

    fun showTimerDialog() {
        Logger.d("TimerManager", "显示定时器对话框")
        TimerDialogState.show()
    }

    fun startTtsTimer(durationMinutes: Int) {
        Logger.d("TimerManager", "启动TTS定时器: $durationMinutes 分钟")
        // Minutes are converted to milliseconds, so 15 becomes 900000. The value is passed to the
        // service without any range check.
        timerService.start(durationMinutes*60*1000L, "tts_timer", "TTS_STOP")
    }
    fun stopTtsTimer() {
        // A TimerException from stopping is only logged, so stopping when no timer exists has no
        // further effect.
        try {
            Logger.d("TimerManager", "停止TTS定时器: tts_timer")
            timerService.stop("tts_timer")
        } catch (e: TimerException) {
            Logger.d("TimerManager", "停止TTS定时器失败，可能定时器不存在")
        }
    }

    /**
     * 停止用户操作检测
     */
    fun stopUserOperationDetection() {
        // Besides cancelling the detection collector, this also releases the shared VolumeManager.
        // userOperationActive is left as it is.
        volumeManager.release()
        userOperationJob?.cancel()
    }
    
    /**
     * 用户操作检测回调 - 当检测到用户操作时调用
     */
    fun onUserOperationDetected() {
        // This acts only while a detection timer is pending. The flag is cleared here only if stop
        // succeeds. The resulting Stop event also clears it in the collector.
        if (userOperationActive) {
            Logger.d("TimerManager", "检测到用户操作，停止用户操作检测定时器")
            try {
                timerService.stop("user_operation_detection_timer")
                userOperationActive = false
            } catch (e: TimerException) {
                Logger.d("TimerManager", "停止用户操作检测定时器失败")
            }
        }
    }

    /**
     * 重置熄屏状态
     */
    fun resetScreenDim() {
        _screenDimmed.value = false
    }


    fun reportSetTimer() {
        Reader.emitAnalytics(
            ReaderEvent(
                eventName = "Reader_Click_SetTimer",
                eventParams =
                    mapOf(
                        "timer_duration" to timerUiState.value.minutes.toString()
                    )
            )
        )
        // The page event carries the current minutes and a timestamp in ISO offset date-time form.
        AnalyticsUtil.trackPage(
            "rdify_ainvest_reader_timerDialog_timerDialogPage",
            mapOf(
                "value" to timerUiState.value.minutes.toString(),
                "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            )
        )
    }

    companion object {
    }

    /** Pauses the running read-aloud timer, or resumes a paused one. */
    fun pauseOrResume() {
        try {
            // Running pauses and Paused resumes, while Empty does nothing. A TimerException thrown
            // by pause or resume is logged and swallowed.
            when (getTimerState()) {
                is TimerState.Running -> timerService.pause("tts_timer")
                is TimerState.Paused -> timerService.resume("tts_timer")
                TimerState.Empty -> Unit
            }
        } catch (e: TimerException) {
            Logger.d("TimerManager", "暂停/恢复TTS定时器失败")
        }
    }

    /**
     * The timerUiState property already generates a JVM getter named getTimerUiState. This rename
     * keeps the function from clashing with that signature.
     */
    @JvmName("getTimerUiStateFn")
    fun getTimerUiState(): StateFlow<CountdownUiState> = timerUiState
}
