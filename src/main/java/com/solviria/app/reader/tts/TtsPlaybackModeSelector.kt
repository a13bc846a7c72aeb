package com.solviria.app.reader.tts

/**
 * Branch order decides the result: multi-role wins first, giving REMOTE_CHUNK even for a
 * non-remote voice and whatever the chunk flags; either flag off gives LEGACY.
 */
class TtsPlaybackModeSelector() {
    /**
     * 决定使用哪个音源模式
     *
     * @param isMultiRoleSelected 是否选择了多角色
     * @param isRemoteVoice 当前 voice 是否属于远端语音
     * @param isChunkEnabledLocal 本地是否支持 Chunk
     * @param isChunkEnabledRemote 远端服务端是否支持 Chunk
     */
    fun selectPlaybackMode(
        isMultiRoleSelected: Boolean,
        isRemoteVoice: Boolean,
        isChunkEnabledLocal: Boolean,
        isChunkEnabledRemote: Boolean
    ): TtsPlaybackMode =
        when {
            // 1) 多角色：永远强制 CHUNK
            isMultiRoleSelected -> TtsPlaybackMode.REMOTE_CHUNK

            // 2) 非 remote 音色：强制 SYSTEM
            !isRemoteVoice -> TtsPlaybackMode.SYSTEM

            // 3) remote 音色 但是 本地或者远端服务端不支持 chunk：降级 LEGACY
            !isChunkEnabledLocal || !isChunkEnabledRemote -> TtsPlaybackMode.REMOTE_LEGACY

            // 4) remote 音色 且两端都支持 chunk：走 CHUNK
            else -> TtsPlaybackMode.REMOTE_CHUNK
        }
}
