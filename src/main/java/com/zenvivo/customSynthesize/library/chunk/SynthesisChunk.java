/*
 * Holds one piece of text queued for speech synthesis. Its inputs are fixed at construction:
 * source, the text variants, segments, mode, properties, sequence, voice and size figures. Its
 * progress fields (index, output path, attempt count and state) change through setters. The two
 * shorter constructors delegate to the full one with plain-text mode and empty properties, and the
 * first also uses the text as spoken text with zero counts. The full constructor normalizes its
 * inputs, so text, display text, spoken text, input mode and properties are never null.
 */
package com.zenvivo.customSynthesize.library.chunk;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SynthesisChunk {

    private final String sourceId;
    private final String text;
    private final String displayText;
    private final String spokenText;
    private final List<ChunkSegment> segments;
    private final InputMode inputMode;
    private final Map<String,String> properties;
    private final int sequence;
    private final VoiceBean voice;
    private final int length;
    private final int sizeLimit;

    /**
     * Stays 0 until setIndex is called.
     */
    private int index;
    private String outputPath;
    private int attempts;
    /**
     * A new chunk starts as PENDING, and only setState changes it.
     */
    private ChunkState state = ChunkState.PENDING;

    public SynthesisChunk(String sourceId, String text, List<ChunkSegment> segments, int sequence, VoiceBean voice){
        this(sourceId, text, text, segments, InputMode.PLAIN_TEXT, Collections.emptyMap(), sequence, voice, text, 0, 0, 0);
    }

    public SynthesisChunk(String sourceId, String text, List<ChunkSegment> segments, int sequence, VoiceBean voice, String spokenText, int length, int sizeLimit, int attempts){
        this(sourceId, text, text, segments, InputMode.PLAIN_TEXT, Collections.emptyMap(), sequence, voice, spokenText, length, sizeLimit, attempts);
    }

    public SynthesisChunk(String sourceId,
                          String text,
                          String displayText,
                          List<ChunkSegment> segments,
                          InputMode inputMode,
                          Map<String,String> properties,
                          int sequence,
                          VoiceBean voice,
                          String spokenText,
                          int length,
                          int sizeLimit,
                          int attempts){
        this.sourceId = sourceId;
        this.text = text == null ? "" : text;
        // Null display or spoken text falls back to the already normalized text, so each is at
        // least an empty string.
        this.displayText = displayText == null ? this.text : displayText;
        this.spokenText = spokenText == null ? this.text : spokenText;
        // Segments are copied and wrapped read-only, so later changes to the caller's list do not
        // show here; a null list makes the ArrayList constructor throw NullPointerException.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.inputMode = inputMode == null ? InputMode.PLAIN_TEXT : inputMode;
        // The map is wrapped but not copied, so changes the caller later makes to it stay visible
        // through getProperties.
        this.properties = properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(properties);
        this.sequence = sequence;
        this.voice = voice;
        // Negative counts are clamped to zero; for example, a length of -5 is stored as 0.
        this.length = Math.max(0, length);
        this.sizeLimit = Math.max(0, sizeLimit);
        this.attempts = Math.max(0, attempts);
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getText() {
        return text;
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public List<ChunkSegment> getSegments() {
        return segments;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public int getSequence() {
        return sequence;
    }

    public int getAttempts() {
        return attempts;
    }

    public String getSpokenText() {
        return spokenText;
    }

    public ChunkState getState() {
        return state;
    }

    public int getLength() {
        return length;
    }

    public String getDisplayText() {
        return displayText;
    }

    public VoiceBean getVoice() {
        return voice;
    }

    /**
     * Adds one retry with no upper bound; the clamp in the constructor applies only to the
     * starting value.
     */
    public void incrementAttempts(){
        attempts++;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setState(ChunkState state) {
        this.state = state;
    }

}
