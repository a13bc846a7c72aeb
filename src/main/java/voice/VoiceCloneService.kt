package voice

/** The voice cloning module's service, registered in the ServiceLocator by that module. */
interface VoiceCloneService {
    /** Loads what cloning needs ahead of use (for a signed-in reader). */
    fun prepare()
}
