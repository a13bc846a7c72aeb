package com.zenvivo.customSynthesize.library.bean;

/**
 * A span of audio (start and end in ms) with the text it speaks and that text's range; a packet's
 * timestamp also holds the per-word timestamps.
 */
public class Timestamp {
    private final int startTime;
    private final int endTime;
    private final String text;
    private final int textBegin;
    private final int textEnd;
    private Timestamp[] timestamps = new Timestamp[0];

    public Timestamp(int startTime, int endTime, String text, int textBegin, int textEnd) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text == null ? "" : text;
        this.textBegin = textBegin;
        this.textEnd = textEnd;
    }

    public int getStartTime() { return startTime; }

    public int getEndTime() { return endTime; }

    public String getText() { return text; }

    public int getTextBegin() { return textBegin; }

    public int getTextEnd() { return textEnd; }

    public Timestamp[] getTimestamps() { return timestamps; }

    public void setTimestamps(Timestamp[] timestamps) {
        this.timestamps = timestamps == null ? new Timestamp[0] : timestamps;
    }
}
