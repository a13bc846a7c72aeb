package com.solviria.mid.elk.model;

import logging.ElkLogging;

/** How the reporter batches: upload from this many queued events, at most this many kept, this delay (ms) between uploads. */
public class AnalyticsInitParams {
    private final ElkLogging.LogHandler logHandler;
    private int uploadDataMinCount = 5;
    private int maxDataSizeInMemory = 100;
    private long eventReportDelay = 5000L;

    public AnalyticsInitParams(ElkLogging.LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    public ElkLogging.LogHandler getLogHandler() {
        return logHandler;
    }

    public int getUploadDataMinCount() {
        return uploadDataMinCount;
    }

    public void setUploadDataMinCount(int count) {
        uploadDataMinCount = count;
    }

    public int getMaxDataSizeInMemory() {
        return maxDataSizeInMemory;
    }

    public void setMaxDataSizeInMemory(int size) {
        maxDataSizeInMemory = size;
    }

    public long getEventReportDelay() {
        return eventReportDelay;
    }
}
