package config;

import com.zenvivo.customSynthesize.library.config.SynthesizeMode;

import environment.ConfigRegistry;

/**
 * Settings of the speech library: the speech service's address, chunk sizes, queue and retry
 * limits, audio format and log switches. One process-wide instance.
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    private String ip = "";
    private int port;
    private int audioType;
    private String language = "";
    private String modelNumber = "";
    private String cacheDir = "";
    private boolean logEnabled;
    private SynthesizeMode synthesizeMode = SynthesizeMode.LEGACY_UTTERANCE;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    /** The service host; the services-host setting ({@link ConfigRegistry}) points it at this machine. */
    public String getIp() {
        String host = ConfigRegistry.INSTANCE.localServicesHost();
        return host != null ? host : ip;
    }

    public void setIp(String ip) {
        this.ip = ip == null ? "" : ip;
    }

    public int getPort() {
        return ConfigRegistry.INSTANCE.localServicesHost() != null ? ConfigRegistry.INSTANCE.localPort("tts") : port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** 0 is WAV, 1 is MP3. */
    public int getAudioType() {
        return audioType;
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language == null ? "" : language;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber == null ? "" : modelNumber;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir == null ? "" : cacheDir;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public SynthesizeMode getSynthesizeMode() {
        return synthesizeMode;
    }

    public void setSynthesizeMode(SynthesizeMode synthesizeMode) {
        this.synthesizeMode = synthesizeMode;
    }

    /** A chunk with Chinese text is full at this many characters. */
    public int getTargetChars() {
        return 80;
    }

    /** A chunk of other text is full at this many words. */
    public int getTargetWords() {
        return 40;
    }

    public int getMaxQueuedChunks() {
        return 2;
    }

    public int getMaxRetryCount() {
        return 3;
    }

    /** Grows with each attempt: 500 ms, 1000 ms, 1500 ms... */
    public long getRetryDelayMs(int attempt) {
        return 500L * Math.max(1, attempt);
    }

    public long getProgressIntervalMs() {
        return 100L;
    }

    public boolean isHighlightLogEnabled() {
        return logEnabled;
    }

    public long getHighlightLogIntervalMs() {
        return 1000L;
    }

    /** The same instance, for callers that read it as a field. */
    public static final AppSettings instance = INSTANCE;

    private boolean autoPlay;
    private int forceNonStreamMode;
    private boolean longTextMode;
    private boolean instanceCheckEnabled;
    private int enableEmotion;
    private Float playSpeed;

    /** The voice the service speaks with: the model number. */
    public String getVoiceId() { return modelNumber; }

    public boolean isAutoPlay() { return autoPlay; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public int getForceNonStreamMode() { return forceNonStreamMode; }
    public void setForceNonStreamMode(int forceNonStreamMode) { this.forceNonStreamMode = forceNonStreamMode; }

    public boolean isLongTextMode() { return longTextMode; }
    public void setLongTextMode(boolean longTextMode) { this.longTextMode = longTextMode; }

    public boolean isInstanceCheckEnabled() { return instanceCheckEnabled; }
    public void setInstanceCheckEnabled(boolean enabled) { this.instanceCheckEnabled = enabled; }

    /** 1 on, 0 off. */
    public int getEnableEmotion() { return enableEmotion; }
    public void setEnableEmotion(int enableEmotion) { this.enableEmotion = enableEmotion; }

    public void setPlaySpeed(float speed) { this.playSpeed = speed; }

    /** The engine speed set with {@link #setPlaySpeed}, or null while none is. */
    public androidx.media3.common.PlaybackParameters getPlaybackParams() {
        return playSpeed == null ? null : new androidx.media3.common.PlaybackParameters(playSpeed);
    }
}
