package com.zenvivo.customSynthesize.library.config;

/**
 * 选择 TTS 的工作模式
 */
public enum SynthesizeMode {
    /**
     * Order fixes ordinal values; add new modes at the end.
     */
    LEGACY_UTTERANCE,
    CHUNK
}
