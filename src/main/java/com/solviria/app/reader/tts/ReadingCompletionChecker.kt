package com.solviria.app.reader.tts

// 进度未知或小于 1.0 时返回 true；
// 进度已达 1.0 时，position 与 lastPosition 都存在则返回 position >= lastPosition，否则返回 false。
fun isReadingFinished(position: Int?, totalProgression: Double?, lastPosition: Int?): Boolean {
    // Unknown or below-1.0 progression counts as finished; positions are compared only at 1.0 or
    // more.
    if (totalProgression == null || totalProgression < 1.0) {
        return true
    }

    if (position == null || lastPosition == null) {
        return false
    }

    return position >= lastPosition
}
