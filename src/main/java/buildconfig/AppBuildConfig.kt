package buildconfig

/** Build-time flags of the cn package, as a generated BuildConfig holds them. */
object AppBuildConfig {
    const val TTS_PORT = "443"
    const val SHOW_PRIVACY_DIALOG = true
    const val SHOW_PERMISSION_RATIONALE = true
    const val SHOW_ICP_FILING_NUM = true
    const val SHOW_AI_GENERATED_DISCLAIMER = true
    const val USE_NEW_TTS_CONFIGS = true
}
