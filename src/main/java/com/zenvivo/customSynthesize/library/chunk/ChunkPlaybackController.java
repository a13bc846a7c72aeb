/*
 * Adapts the socket client's three listener events to caller callbacks: each packet goes to the
 * ready callback, a finished bundle only triggers onComplete and is otherwise dropped, and errors
 * pass through with their code and message. Any callback may be null and is then skipped.
 */
package com.zenvivo.customSynthesize.library.chunk;

/**
 * Requests a chunk through a socket client and forwards its results to the given callbacks.
 */
public class ChunkPlaybackController {

    /**
     * Created once per controller so that stop reaches the same client that start used for its
     * request.
     */
    private final ChunkSocketClient socketClient = new ChunkSocketClient();

    public void start(SynthesisChunk chunk, ChunkReadyCallback readyCallback, ChunkErrorCallback errorCallback, Runnable onComplete) {
        socketClient.requestChunk(chunk, new ChunkSocketClient.ChunkListener() {
            @Override
            public void onPacket(SynthesisChunk synthesisChunk, AudioPacket packet) {
                if (readyCallback != null) {
                    readyCallback.onChunkReady(synthesisChunk, packet);
                }
            }

            @Override
            public void onReady(SynthesisChunk synthesisChunk, ChunkBundle bundle) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onError(SynthesisChunk synthesisChunk, int code, String error) {
                if (errorCallback != null) {
                    errorCallback.onError(synthesisChunk, code, error);
                }
            }
        });
    }

    /**
     * Passes straight through to the socket client; no callback is called here.
     */
    public void stop() {
        socketClient.stop();
    }

    public interface ChunkReadyCallback {
        void onChunkReady(SynthesisChunk chunk, AudioPacket packet);
    }

    public interface ChunkErrorCallback {
        void onError(SynthesisChunk chunk, int code, String error);
    }
}
