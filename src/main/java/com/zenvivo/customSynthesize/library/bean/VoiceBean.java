/*
 * A mutable holder of voice settings with defaults of an empty voice name, volume 100 and speed
 * 1.0, while pitchRate and sampleRate start at 0. copyOf copies the five newer fields (voiceName,
 * pitchRate, volume, sampleRate, speed) into a fresh instance. The older pitch, speaker and
 * ttsConfig fields are not copied there and do not appear in toString.
 */
package com.zenvivo.customSynthesize.library.bean;

/** Voice settings sent with each synthesis request. */
public class VoiceBean {
    private String voiceName = "";
    private int pitchRate;
    private int volume = 100;
    private int sampleRate;
    private float speed = 1.0f;

    /** A copy, so later changes to the global voice do not reach chunks already built; null gives defaults. */
    public static VoiceBean copyOf(VoiceBean source) {
        // The copy starts from the field defaults, so a null source gives voiceName "", volume
        // 100, speed 1.0, and pitchRate and sampleRate 0.
        VoiceBean copy = new VoiceBean();
        if (source != null) {
            copy.voiceName = source.voiceName;
            copy.pitchRate = source.pitchRate;
            copy.volume = source.volume;
            copy.sampleRate = source.sampleRate;
            copy.speed = source.speed;
        }
        return copy;
    }

    public String getVoiceName() { return voiceName; }

    /**
     * Null is stored as "", so voiceName is never null: it starts as "" and copyOf only copies a
     * field that already holds a value.
     */
    public void setVoiceName(String voiceName) { this.voiceName = voiceName == null ? "" : voiceName; }

    public int getPitchRate() { return pitchRate; }

    public void setPitchRate(int pitchRate) { this.pitchRate = pitchRate; }

    public int getVolume() { return volume; }

    public void setVolume(int volume) { this.volume = volume; }

    public int getSampleRate() { return sampleRate; }

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    /** The older synthesizer's voice fields (speech.SpeechSynthesizer): pitch, speaker and config. */
    private int pitch;
    private String speaker = "";
    private String ttsConfig;

    public int getPitch() { return pitch; }

    public void setPitch(int pitch) { this.pitch = pitch; }

    public String getSpeaker() { return speaker; }

    /**
     * Unlike setVoiceName, this stores null as given, so getSpeaker can return null after this
     * call.
     */
    public void setSpeaker(String speaker) { this.speaker = speaker; }

    public String getTtsConfig() { return ttsConfig; }

    public void setTtsConfig(String ttsConfig) { this.ttsConfig = ttsConfig; }

    @Override
    public String toString() {
        return "VoiceBean{voiceName=" + voiceName + ", pitchRate=" + pitchRate + ", volume=" + volume
                + ", sampleRate=" + sampleRate + ", speed=" + speed + '}';
    }
}
