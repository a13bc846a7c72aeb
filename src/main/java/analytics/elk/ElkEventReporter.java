/*
 * Buffers analytics events in memory and uploads them in batches through an EventUploader.
 * reportEvent appends each event under lock and, once the buffer reaches the configured minimum
 * count, posts a flush on the main looper: at once if the configured delay has passed since the
 * last upload, otherwise after that delay. internalFlush takes and clears the buffer, serializes
 * it to a JSON array with Moshi and hands it to the uploader, whose failure callback may put the
 * batch back. init must succeed once, with non-null params and uploader, before reportEvent or
 * flush do anything.
 */
package analytics.elk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solviria.app.core.utils.MoshiProvider;
import com.solviria.mid.elk.CommonException;
import com.solviria.mid.elk.model.AnalyticsInitParams;
import com.solviria.mid.elk.model.EventCommonData;
import com.solviria.mid.elk.model.EventData;
import com.solviria.mid.elk.model.EventReport;
import com.solviria.mid.elk.model.EventReportDTO;
import com.solviria.mid.elk.model.EventReportJsonData;
import com.squareup.moshi.Types;

import java.util.ArrayList;
import java.util.List;

import threading.HandlerUtils;
import upload.EventUploader;

public class ElkEventReporter implements EventReporter {
    /**
     * Null until init succeeds; internalFlush relies on init having set it, which checkInitialized
     * ensures for both entry points.
     */
    private EventUploader reporter;
    private final Context appContext;
    private AnalyticsInitParams initParams;

    /**
     * 用于缓存日志数据的集合。
     */
    private final List<EventReport> pendingReports = new ArrayList<>();
    /**
     * Guards only pendingReports; the initialized flag uses the monitor on this instead, so the
     * two locks never need to be held together.
     */
    private final Object lock = new Object();

    /**
     * Scheduled flushes and both upload callbacks run on the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared Runnable instance, so flush can cancel every pending scheduled flush with a
     * single removeCallbacks call.
     */
    private final Runnable flushTask = this::autoFlush;

    /**
     * Starts at 0, so the first time the buffer reaches the threshold, delta is the current epoch
     * time and normally exceeds the delay, giving an immediate flush.
     */
    private long lastReportTime = 0L;
    private boolean initialized;

    public ElkEventReporter(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized on this, the same monitor init writes the flag under; logs the caller's method
     * name when it returns false.
     */
    private synchronized boolean checkInitialized(String method) {
        if (!initialized) {
            ElkLogger.warn("ElkAnalytics", "invoke " + method + " not initialized");
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null or empty list and when serialization yields null or empty text;
     * internalFlush treats null as nothing to send.
     */
    private EventReportJsonData buildReportJson(List<EventReport> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }

        List<EventReportDTO> dtoList = new ArrayList<>(dataList.size());

        for (EventReport data : dataList) {
            dtoList.add(toDto(data));
        }

        String json = MoshiProvider.INSTANCE.toJson(
                dtoList,
                Types.newParameterizedType(List.class, EventReportDTO.class),
                ""
        );

        if (json == null || json.isEmpty()) {
            return null;
        }

        return new EventReportJsonData(json);
    }

    /**
     * Runs on the main thread when flushTask fires.
     */
    private void autoFlush() {
        internalFlush(true);
    }

    /**
     * 发送清理之前的数据集
     *
     * @param eventReportJsonData json数据
     * @param eventReportList     事件数据
     */
    private void sendReports(EventReportJsonData eventReportJsonData, List<EventReport> eventReportList, boolean autoReport) {
        ElkLogger.info("ElkAnalytics", "reportEventByReporter autoReport: " + autoReport);
        // Both callbacks hop back onto the main handler, so a restore of failed data happens on
        // the main thread whatever thread the uploader calls back on.
        reporter.upload(eventReportJsonData, new EventUploader.Callback() {
            @Override
            public void onReportSuccess() {
                ElkLogger.info("ElkAnalytics", "onReportSuccess");
                HandlerUtils.runOnHandler(mainHandler, () -> handleSuccess(eventReportJsonData));
            }

            private void handleSuccess(EventReportJsonData jsonData) {
                // 上报成功的回调，无需额外处理
            }

            @Override
            public void onReportFailed(CommonException e) {
                ElkLogger.info("ElkAnalytics", "onReportFailed " + e.getMessage());

                HandlerUtils.runOnHandler(mainHandler, () -> handleFailure(eventReportList, eventReportJsonData));
            }

            // Size must be strictly below the cap: with a cap of 100, a failed batch of 99 is
            // restored and one of 100 is dropped. Restored events are appended after any added
            // since the flush began, so they end up behind newer events.
            private void handleFailure(List<EventReport> dataList, EventReportJsonData jsonData) {
                // 数据列表存在且未超过内存上限时，才重新放回集合中保存，等待下次上报
                if (dataList != null && dataList.size() < initParams.getMaxDataSizeInMemory()) {
                    ElkLogger.error("ElkAnalytics", "onReportFailed restore dataList and wait for next report");
                    // 需要加锁
                    synchronized (lock) {
                        pendingReports.addAll(dataList);
                    }
                } else {
                    // 仅日志——数据被丢弃
                    ElkLogger.error("ElkAnalytics", "callback onReportFailed");
                }
            }
        });
    }


    /**
     * Copying and clearing under the lock lets reportEvent keep adding while this batch is
     * serialized and uploaded outside the lock.
     */
    private void internalFlush(boolean autoReport) {
        List<EventReport> copiedDataList;
        synchronized (lock) {
            copiedDataList = new ArrayList<>(pendingReports);
            pendingReports.clear();
        }

        if (copiedDataList.isEmpty()) {
            ElkLogger.info("ElkAnalytics", "reportEventByReporter copiedDataList size is 0");
            return;
        }

        EventReportJsonData eventReportJsonData = buildReportJson(copiedDataList);

        if (eventReportJsonData == null) {
            ElkLogger.warn("ElkAnalytics", "reportEventByReporter eventReportJsonData is null");
            return;
        }

        sendReports(eventReportJsonData, copiedDataList, autoReport);

        // 同步记录本次上报时间
        lastReportTime = System.currentTimeMillis();
    }

    /**
     * Flattens the common and event parts into one DTO; both getCommon and getEvent must be
     * non-null or this throws.
     */
    private EventReportDTO toDto(EventReport report) {
        EventCommonData common = report.getCommon();
        EventData event = report.getEvent();
        return new EventReportDTO(common.getLogTime(), common.getUserAgent(), common.getDevice(), common.getOs(),
                common.getUserId(), common.getDeviceId(), common.getUserType(), common.getLang(), event.getEventType(),
                event.getEventValue(), event.getNetInfo());
    }

    @Override
    public void reportEvent(EventReport eventData) {
        ElkLogger.info("ElkAnalytics", "reportEvent eventReport: " + eventData);
        // Null events, and events arriving before init, are logged and dropped rather than
        // buffered.
        if (eventData == null) {
            ElkLogger.warn("ElkAnalytics", "eventData is null");
            return;
        }
        if (!checkInitialized("logEvent")) {
            return;
        }

        synchronized (lock) {
            pendingReports.add(eventData);

            // Example: minimum count 10 and delay 5000 ms; the tenth event arriving 2000 ms after
            // the last upload posts a flush in the full 5000 ms, while one arriving 6000 ms after
            // posts it with 0 delay.
            if (pendingReports.size() >= initParams.getUploadDataMinCount()) {
                long now = System.currentTimeMillis();
                long delta = now - lastReportTime;
                long delay = initParams.getEventReportDelay();

                if (delta >= delay) {
                    delay = 0;
                }

                // Each add at or above the threshold posts flushTask again; later runs find the
                // buffer already emptied and return at the empty check.
                mainHandler.postDelayed(flushTask, delay);
            }
        }
    }

    /**
     * 立即执行上传操作
     */
    @Override
    public void flush() {
        ElkLogger.debug("ElkAnalytics", "flush");

        if (!checkInitialized("flush")) {
            return;
        }

        // Cancels any scheduled auto flush, then uploads synchronously on the calling thread with
        // autoReport false.
        mainHandler.removeCallbacks(flushTask);
        internalFlush(false);
    }

    /**
     * Null params or uploader are logged and ignored, leaving the reporter uninitialized; a second
     * successful call is rejected, so params, uploader and the log handler are fixed by the first.
     */
    public void init(AnalyticsInitParams initParams, EventUploader eventReport) {
        if (initParams == null) {
            ElkLogger.warn("ElkAnalytics", "initParams is null");
            return;
        }
        if (eventReport == null) {
            ElkLogger.warn("ElkAnalytics", "reporter is null");
            return;
        }

        synchronized (this) {
            if (initialized) {
                ElkLogger.error("ElkAnalytics", "already initialized, no need to invoke again");
                return;
            }

            this.initParams = initParams;
            this.reporter = eventReport;

            // 在这里同步 LogHandler
            ElkLogger.setLogHandler(initParams.getLogHandler());
            initialized = true;
        }
    }
}
