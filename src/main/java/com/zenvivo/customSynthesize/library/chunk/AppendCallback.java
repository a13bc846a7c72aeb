package com.zenvivo.customSynthesize.library.chunk;

/** Answer to an append: the text was queued, skipped, or refused with an error code. */
public interface AppendCallback {
    void onAppended(String unitId);

    void onSkipped(String unitId);

    void onError(String unitId, int code, String message);
}
