package com.zenvivo.customSynthesize.library.bean;

/** The utterance being processed when an error is reported; the chunk path passes none. */
public class Utterance {
    private String utteranceId;
    private String text;

    public String getUtteranceId() { return utteranceId; }

    public void setUtteranceId(String utteranceId) { this.utteranceId = utteranceId; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
