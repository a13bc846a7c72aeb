package common;

import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.chunk.ChunkInfo;
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent;
import com.zenvivo.customSynthesize.library.chunk.ConfigArgs;

/** Events of a chunk playback session, delivered on the main thread. */
public interface PlayerCallback {
    void onBufferChanged(ChunkPlaybackBufferEvent event);

    void onHighlightToken(ChunkInfo event);

    void onSpeakBufferingStart();

    void onSpeakBufferingEnd();

    void onSpeakResume();

    void onSpeakPaused();

    void onSpeakStop();

    void onSpeakFinish();

    void onUtteranceStart(String utteranceId);

    void onChunkStart(String chunkId);

    void onError(int code, String msg, Utterance processingUtterance);

    void onChunkFailed(String chunkId, int code, String msg);

    void onChunkCycleFailed(long failureId, String chunkId, int code, String message);

    void onPacketStart(ConfigArgs configArgs);

    /** Reports of the vendor SDK's speaking path, which the chunk path does not raise. */
    default void onSpeakInfo(speech.SpeakInfo info) {}

    default void onResultBean(speech.ResultBeanWithUtterance resultBeanWithUtterance) {}

    default void onAudioFile(String filePath) {}
}
