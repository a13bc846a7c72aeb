package com.zenvivo.customSynthesize.library.chunk;

/** Per-unit answers to a batch append: a unit taken on, done with (skipped), or refused. */
public interface ChunkUnitListener extends AppendCallback {
    void onUnitStart(String unitId);

    void onUnitComplete(String unitId);

    void onUnitError(String unitId, int code, String msg);

    @Override
    default void onAppended(String unitId) { onUnitStart(unitId); }

    @Override
    default void onSkipped(String unitId) { onUnitComplete(unitId); }

    @Override
    default void onError(String unitId, int code, String message) { onUnitError(unitId, code, message); }
}
