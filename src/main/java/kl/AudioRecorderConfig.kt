package kl

/** How a voice sample is recorded: mono PCM at [sampleRate] Hz, at most [maxDurationMs] long. */
data class AudioRecorderConfig(
    val sampleRate: Int = 16_000,
    val channelCount: Int = 1,
    val maxDurationMs: Long = 60_000L,
)
