/*
 * Implements the Media3 Player interface over a fixed playlist. It reads state from protected
 * hooks that a concrete engine overrides and passes playback, seek, stop and prepare requests to
 * them, while it handles device volume, audio focus and noisy-audio pauses itself. A subclass must
 * implement readPlayWhenReady and readPlaybackState, and after each change of its own state it
 * calls updateStateAndNotify with the old and new values; that batches listener events and then
 * passes the new state to the audio focus manager. The focus manager's answers, whether returned
 * directly or sent through its listener, reach handleAudioFocusPlayerCommand, which may pause or
 * resume through setPlayWhenReadyInternal. The resume and skip flags shared by these paths decide
 * whether a focus gain restarts playback and whether the state echo of such a change is ignored.
 * release must be called to free the stream, focus and noisy managers.
 */
package org.readium.navigator.media.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.IllegalSeekPositionException
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Clock
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util
import audio.AudioBecomingNoisyManager
import audio.AudioFocusManager
import audio.StreamVolumeManager
import timber.log.Timber

/**
 * Base Media3 player for custom media sessions. It adapts player calls, device volume
 * commands, audio-focus transitions, audio-becoming-noisy pauses and listener notifications
 * onto the hooks implemented by a concrete engine.
 */
internal abstract class BaseMediaSessionAdapter(
    context: Context,
    private val mediaItems: List<MediaItem>,
    private val playlistMetadataValue: MediaMetadata,
    audioAttributes: AudioAttributes = defaultAudioAttributes,
    availableCommands: Player.Commands,
) : Player {
    /**
     * Command sets merged at construction into availableCommandsValue: the default and volume sets
     * are always included, while the optional set is only offered for callers choosing what to
     * pass as availableCommands.
     */
    companion object {
        /**
         * Media usage with speech content; when no attributes are passed, init hands these to the
         * stream volume manager as a stream type and to the audio focus manager.
         */
        private val defaultAudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        private val defaultCommands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_STOP,
                Player.COMMAND_GET_AUDIO_ATTRIBUTES,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_METADATA,
            )
            .build()

        /**
         * Always added because the device volume getters and setters below are backed by the
         * stream volume manager.
         */
        private val volumeCommands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_GET_DEVICE_VOLUME,
                Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS,
            )
            .build()

        /** Extra commands that can be passed as available commands. */
        val optionalCommands: Player.Commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SET_SPEED_AND_PITCH,
                Player.COMMAND_GET_TEXT,
            )
            .build()
    }

    /**
     * Pauses on the noisy-audio signal and drops any pending focus resume, so a later focus gain
     * does not restart playback.
     */
    private inner class AudioBecomingNoisyListener : AudioBecomingNoisyManager.Listener {
        override fun onAudioBecomingNoisy() {
            Timber.d(
                "BaseMediaSessionAdapter: onAudioBecomingNoisy pausing immediately, clearing resumeWhenAudioFocusGain, playbackState=%s, playWhenReady=%s, isPlaying=%s, hasPlayerError=%s",
                playbackState,
                playWhenReady,
                isPlaying,
                playerError != null,
            )
            resumeWhenAudioFocusGain = false
            // Goes through the public setPlayWhenReady, so the engine's setPlayWhenReadyInternal
            // hook receives false.
            playWhenReady = false
        }
    }

    /**
     * Turns stream events from the stream volume manager into device info and device volume
     * events, each sent to listeners immediately rather than queued.
     */
    private inner class StreamVolumeListener : StreamVolumeManager.Listener {
        override fun onStreamTypeChanged(streamType: Int) {
            // Captured before createDeviceInfo runs, because that call overwrites the deviceInfo
            // field; reading the field afterwards would always compare equal and suppress the
            // event.
            val previousDeviceInfo = deviceInfo
            val newDeviceInfo = createDeviceInfo()
            // Only a change in min or max volume yields an unequal DeviceInfo; for example, a new
            // stream type with the same 0 to 15 range sends nothing.
            if (newDeviceInfo != previousDeviceInfo) {
                listeners.sendEvent(Player.EVENT_DEVICE_INFO_CHANGED) { it.onDeviceInfoChanged(newDeviceInfo) }
            }
        }

        override fun onStreamVolumeChanged(streamVolume: Int, streamMuted: Boolean) {
            listeners.sendEvent(Player.EVENT_DEVICE_VOLUME_CHANGED) { it.onDeviceVolumeChanged(streamVolume, streamMuted) }
        }
    }

    /**
     * Volume multipliers go to the applyVolumeMultiplier hook, which does nothing unless
     * overridden, and player commands go through the same handler used for focus updates made in
     * updateAudioFocus.
     */
    private inner class AudioFocusListener : AudioFocusManager.Listener {
        override fun applyVolumeMultiplier(volumeMultiplier: Float) {
            this@BaseMediaSessionAdapter.applyVolumeMultiplier(volumeMultiplier)
        }

        override fun executePlayerCommand(playerCommand: Int) {
            Timber.d(
                "BaseMediaSessionAdapter: AudioFocusManagerListener.executePlayerCommand command=%s",
                commandName(playerCommand),
            )
            this@BaseMediaSessionAdapter.handleAudioFocusPlayerCommand(playerCommand)
        }
    }

    /**
     * Returned by getAudioAttributes; setAudioAttributes does not replace it.
     */
    private val audioAttributesValue: AudioAttributes = audioAttributes
    /**
     * Bound to the application looper, which is the main looper, and shared by the stream volume
     * and audio focus managers; release removes every callback and message still queued on it.
     */
    private val handler = Handler(applicationLooper)
    /**
     * Reused by every timeline lookup to avoid allocation, so each getWindow call overwrites it;
     * read its fields right after the call that filled them.
     */
    private val window = Timeline.Window()
    /**
     * Must be initialised before deviceInfo, because createDeviceInfo reads its min and max volume
     * and properties initialise in declaration order.
     */
    private val streamVolumeManager: StreamVolumeManager =
        StreamVolumeManager(context, handler, StreamVolumeListener())
    private val audioFocusManager: AudioFocusManager =
        AudioFocusManager(context, handler, AudioFocusListener())
    private val audioBecomingNoisyManager: AudioBecomingNoisyManager =
        AudioBecomingNoisyManager(context, AudioBecomingNoisyListener())
    /**
     * Cached so that onStreamTypeChanged can compare old and new values; createDeviceInfo also
     * refreshes it.
     */
    private var deviceInfo: DeviceInfo = createDeviceInfo()

    /**
     * The iteration-finished callback turns each flushed batch of queued events into one onEvents
     * call carrying all their flags, on the application looper.
     */
    private var listeners: ListenerSet<Player.Listener> =
        ListenerSet(applicationLooper, Clock.DEFAULT) { listener, flags ->
            listener.onEvents(this, Player.Events(flags))
        }

    /**
     * Union of the default commands, the volume commands and whatever the caller passed;
     * duplicates collapse because Commands is a set.
     */
    private val availableCommandsValue: Player.Commands = Player.Commands.Builder()
        .addAll(defaultCommands)
        .addAll(volumeCommands)
        .addAll(availableCommands)
        .build()

    /**
     * Set only when a transient focus loss paused active playback. A later focus gain resumes only
     * while it is true, and pause, setPlayWhenReady(false) and the noisy listener clear it.
     */
    private var resumeWhenAudioFocusGain = false
    /**
     * Marks that the adapter itself has just changed playWhenReady in reaction to focus. The next
     * updateAudioFocus call then returns without consulting the focus manager and consumes the
     * flag, whatever its arguments.
     */
    private var skipNextAudioFocusUpdate = false
    /**
     * Defaults behind the open read hooks: no error, not loading and item index 0, until a
     * subclass overrides the matching read method.
     */
    private var playerErrorValue: PlaybackException? = null
    private var isLoadingValue = false
    private var currentMediaItemIndexValue = 0

    /**
     * Aligns the volume manager's stream and the focus request with the constructor's attributes
     * and starts listening for noisy-audio events; release undoes all three.
     */
    init {
        streamVolumeManager.setStreamType(audioAttributes.streamType)
        audioFocusManager.setAudioAttributes(audioAttributes)
        audioBecomingNoisyManager.setEnabled(true)
    }

    /**
     * Default speed and pitch reported by readPlaybackParameters unless it is overridden.
     */
    private val playbackParametersValue: PlaybackParameters = PlaybackParameters.DEFAULT

    override fun getPlayerError(): PlaybackException? =
        readPlayerError()

    override fun canAdvertiseSession(): Boolean =
        true

    override fun getPlaybackSuppressionReason(): Int =
        Player.PLAYBACK_SUPPRESSION_REASON_NONE

    override fun getAudioAttributes(): AudioAttributes =
        audioAttributesValue

    override fun getPlaybackParameters(): PlaybackParameters =
        readPlaybackParameters()

    override fun getApplicationLooper(): Looper =
        Looper.getMainLooper()

    override fun getTrackSelectionParameters(): TrackSelectionParameters =
        TrackSelectionParameters.Builder().build()

    override fun getCurrentTracks(): Tracks =
        Tracks.EMPTY

    /**
     * Builds a new timeline over the fixed mediaItems list on each call; methods here fetch it
     * once into a local before doing several lookups.
     */
    override fun getCurrentTimeline(): Timeline =
        PlaylistTimeline(mediaItems)

    override fun getPlaylistMetadata(): MediaMetadata =
        playlistMetadataValue

    /**
     * Null only for an empty playlist; otherwise it looks up the window at the current index.
     */
    override fun getCurrentMediaItem(): MediaItem? {
        val timeline = currentTimeline
        return if (timeline.isEmpty) null else timeline.getWindow(currentMediaItemIndex, window).mediaItem
    }

    override fun getMaxSeekToPreviousPosition(): Long =
        0L

    override fun getDeviceInfo(): DeviceInfo =
        deviceInfo

    override fun getCurrentCues(): CueGroup =
        CueGroup.EMPTY_TIME_ZERO

    override fun getMediaMetadata(): MediaMetadata =
        currentTimeline.getWindow(currentMediaItemIndex, window).mediaItem.mediaMetadata

    /**
     * Builds a new Commands from the merged set on every call.
     */
    override fun getAvailableCommands(): Player.Commands =
        Player.Commands.Builder().addAll(availableCommandsValue).build()

    /**
     * availableCommands here resolves to getAvailableCommands, the merged set, because the
     * constructor parameter of that name is not visible inside member functions.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        availableCommands.contains(command)

    override fun getVolume(): Float =
        1f

    override fun getDeviceVolume(): Int =
        streamVolumeManager.volume

    override fun isDeviceMuted(): Boolean =
        streamVolumeManager.isMuted

    override fun getRepeatMode(): Int =
        Player.REPEAT_MODE_OFF

    override fun setRepeatMode(repeatMode: Int) = Unit

    override fun getShuffleModeEnabled(): Boolean =
        false

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) = Unit

    override fun getVideoSize(): VideoSize =
        VideoSize.UNKNOWN

    override fun getPlayWhenReady(): Boolean =
        readPlayWhenReady()

    override fun getPlaybackState(): Int =
        readPlaybackState()

    override fun isLoading(): Boolean =
        readIsLoading()

    /**
     * Derived, not stored: true only when the engine reports STATE_READY, playWhenReady is true
     * and nothing suppresses playback.
     */
    override fun isPlaying(): Boolean =
        isPlayingState(playbackState, playWhenReady)

    override fun getCurrentPosition(): Long =
        0L

    /**
     * Worked example: a bufferedPosition of 3000 and a duration of 12000 give 3000*100/12000 = 25.
     * With the base getters, duration is C.TIME_UNSET, so this returns 0 unless a subclass
     * overrides the position getters.
     */
    override fun getBufferedPercentage(): Int {
        val bufferedPosition = bufferedPosition
        val duration = duration
        if (bufferedPosition == C.TIME_UNSET || duration == C.TIME_UNSET) {
            return 0
        }
        // A zero-length item counts as fully buffered, and this check also keeps the division
        // below from dividing by zero.
        if (duration == 0L) {
            return 100
        }
        // The product is computed as a Long before the cast, and constrainValue clamps the result
        // to 0..100 when the buffered position exceeds the duration.
        return Util.constrainValue((bufferedPosition * 100 / duration).toInt(), 0, 100)
    }

    override fun getBufferedPosition(): Long =
        0L

    override fun getContentPosition(): Long =
        0L

    override fun getContentBufferedPosition(): Long =
        0L

    override fun getDuration(): Long =
        C.TIME_UNSET

    override fun getCurrentMediaItemIndex(): Int =
        readCurrentMediaItemIndex()

    /**
     * Each playlist item is treated as a single period, so the period index and the item index
     * match.
     */
    override fun getCurrentPeriodIndex(): Int =
        readCurrentMediaItemIndex()

    /**
     * Follows the timeline's ordering with the adjusted repeat mode; with repeat off, the last
     * item yields C.INDEX_UNSET.
     */
    override fun getNextMediaItemIndex(): Int {
        val timeline = currentTimeline
        return if (timeline.isEmpty) {
            C.INDEX_UNSET
        } else {
            timeline.getNextWindowIndex(currentMediaItemIndex, repeatModeForNavigation(), shuffleModeEnabled)
        }
    }

    override fun getPreviousMediaItemIndex(): Int {
        val timeline = currentTimeline
        return if (timeline.isEmpty) {
            C.INDEX_UNSET
        } else {
            timeline.getPreviousWindowIndex(currentMediaItemIndex, repeatModeForNavigation(), shuffleModeEnabled)
        }
    }

    override fun hasNextMediaItem(): Boolean =
        nextMediaItemIndex != C.INDEX_UNSET

    override fun hasPreviousMediaItem(): Boolean =
        previousMediaItemIndex != C.INDEX_UNSET

    override fun getTotalBufferedDuration(): Long =
        0L

    override fun isCurrentMediaItemDynamic(): Boolean {
        val timeline = currentTimeline
        return !timeline.isEmpty && timeline.getWindow(currentMediaItemIndex, window).isDynamic
    }

    override fun isCurrentMediaItemLive(): Boolean {
        val timeline = currentTimeline
        return !timeline.isEmpty && timeline.getWindow(currentMediaItemIndex, window).isLive()
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        val timeline = currentTimeline
        return !timeline.isEmpty && timeline.getWindow(currentMediaItemIndex, window).isSeekable
    }

    /**
     * Worked example: a currentUnixTimeMs of 50000, a windowStartTimeMs of 20000 and a content
     * position of 0 give 30000 ms; windows without a start time report C.TIME_UNSET.
     */
    override fun getCurrentLiveOffset(): Long {
        val timeline = currentTimeline
        if (timeline.isEmpty) {
            return C.TIME_UNSET
        }
        // getWindow fills the shared window, so the next line reads fields that were just written
        // for the current item.
        return if (timeline.getWindow(currentMediaItemIndex, window).windowStartTimeMs != C.TIME_UNSET) {
            window.currentUnixTimeMs - window.windowStartTimeMs - contentPosition
        } else {
            C.TIME_UNSET
        }
    }

    override fun getContentDuration(): Long {
        val timeline = currentTimeline
        return if (timeline.isEmpty) {
            C.TIME_UNSET
        } else {
            timeline.getWindow(currentMediaItemIndex, window).durationMs
        }
    }

    override fun isPlayingAd(): Boolean =
        false

    override fun getCurrentAdGroupIndex(): Int =
        C.INDEX_UNSET

    override fun getCurrentAdIndexInAdGroup(): Int =
        C.INDEX_UNSET

    override fun getSeekBackIncrement(): Long =
        0L

    override fun getSeekForwardIncrement(): Long =
        0L

    /**
     * By default this only updates the audio focus manager.
     */
    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) =
        setAudioAttributesInternal(audioAttributes, handleAudioFocus)

    override fun increaseDeviceVolume() {
        streamVolumeManager.increaseVolume()
    }

    /**
     * The flags are ignored; every overload forwards to the same stream volume call.
     */
    override fun increaseDeviceVolume(flags: Int) {
        streamVolumeManager.increaseVolume()
    }

    override fun decreaseDeviceVolume() {
        streamVolumeManager.decreaseVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        streamVolumeManager.decreaseVolume()
    }

    override fun setDeviceVolume(volume: Int) {
        streamVolumeManager.setVolume(volume)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        streamVolumeManager.setVolume(volume)
    }

    override fun setDeviceMuted(muted: Boolean) {
        streamVolumeManager.setMuted(muted)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        streamVolumeManager.setMuted(muted)
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) = Unit

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    /**
     * Routes through setPlayWhenReady(true), which leaves any pending focus resume in place.
     */
    override fun play() {
        playWhenReady = true
    }

    /**
     * Clearing the resume flag means a user pause is not undone when audio focus comes back later.
     */
    override fun pause() {
        Timber.d("BaseMediaSessionAdapter: pause clearing resumeWhenAudioFocusGain, playWhenReady=%s", playWhenReady)
        resumeWhenAudioFocusGain = false
        playWhenReady = false
    }

    /**
     * Back and previous both map to the engine's onPreviousRequested hook; no seeking by position
     * is done.
     */
    override fun seekBack() {
        onPreviousRequested()
    }

    override fun seekToPrevious() {
        onPreviousRequested()
    }

    override fun seekToPreviousMediaItem() {
        seekToPreviousMediaItemInternal()
    }

    /**
     * Forward and next both map to onSkipRequested.
     */
    override fun seekForward() {
        onSkipRequested()
    }

    override fun seekToNext() {
        onSkipRequested()
    }

    override fun seekToNextMediaItem() {
        seekToNextMediaItemInternal()
    }

    override fun seekTo(positionMs: Long) = Unit

    /**
     * Rejects negative indexes and, for a non-empty playlist, indexes at or past the end; for
     * example, index 3 with three items throws IllegalSeekPositionException. positionMs is used
     * only in the exception, and the hook receives the index alone.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        val timeline = currentTimeline
        if (mediaItemIndex < 0 || !timeline.isEmpty && mediaItemIndex >= timeline.windowCount) {
            throw IllegalSeekPositionException(timeline, mediaItemIndex, positionMs)
        }
        onSeekToMediaItem(mediaItemIndex)
    }

    override fun seekToDefaultPosition() {
        seekToDefaultPosition(currentMediaItemIndex)
    }

    /**
     * The default position is always 0 ms, and the call is routed through the bounds check in
     * seekTo.
     */
    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        seekTo(mediaItemIndex, 0L)
    }

    /**
     * Only false drops a pending focus resume; true is passed on untouched so that focus handling
     * can still act on it.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (!playWhenReady) {
            Timber.d("BaseMediaSessionAdapter: setPlayWhenReady(false) clearing resumeWhenAudioFocusGain")
            resumeWhenAudioFocusGain = false
        }
        setPlayWhenReadyInternal(playWhenReady)
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        setPlaybackParametersInternal(playbackParameters)
    }

    /**
     * Keeps the current pitch, replaces only the speed and hands the result to the engine hook.
     */
    override fun setPlaybackSpeed(speed: Float) {
        val updatedParameters = readPlaybackParameters().withSpeed(speed)
        setPlaybackParametersInternal(updatedParameters)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>) = Unit

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) = Unit

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) = Unit

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) = Unit

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) = Unit

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) = Unit

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) = Unit

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: List<MediaItem>) = Unit

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) = Unit

    override fun removeMediaItem(index: Int) = Unit

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) = Unit

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) = Unit

    override fun clearMediaItems() = Unit

    /**
     * Delegates entirely to onStopInternal; the adapter keeps no stopped state of its own.
     */
    override fun stop() {
        onStopInternal()
    }

    /**
     * Releases the managers and drops work queued on the handler before the engine's
     * onReleaseSession hook runs.
     */
    override fun release() {
        streamVolumeManager.release()
        audioFocusManager.release()
        audioBecomingNoisyManager.setEnabled(false)
        handler.removeCallbacksAndMessages(null)
        onReleaseSession()
    }

    override fun prepare() {
        onPrepareSession()
    }

    override fun setVolume(volume: Float) = Unit

    override fun setVideoSurface(surface: Surface?) = Unit

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) = Unit

    /**
     * getPlayWhenReady, getPlaybackState and isPlaying read through these two methods, and the
     * focus handling checks playWhenReady through them.
     */
    protected abstract fun readPlayWhenReady(): Boolean

    protected abstract fun readPlaybackState(): Int

    protected open fun readIsLoading(): Boolean = isLoadingValue

    protected open fun readCurrentMediaItemIndex(): Int = currentMediaItemIndexValue

    protected open fun readPlaybackParameters(): PlaybackParameters = playbackParametersValue

    protected open fun readPlayerError(): PlaybackException? = playerErrorValue

    /**
     * Engine hook that starts or pauses playback. setPlayWhenReady calls it, and so does focus
     * handling, which sets skipNextAudioFocusUpdate first.
     */
    protected open fun setPlayWhenReadyInternal(playWhenReady: Boolean) = Unit

    protected open fun setPlaybackParametersInternal(playbackParameters: PlaybackParameters) = Unit

    protected open fun applyVolumeMultiplier(volumeMultiplier: Float) = Unit

    protected open fun setAudioAttributesInternal(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        audioFocusManager.setAudioAttributes(audioAttributes)
    }

    /**
     * Lifecycle and navigation hooks for the engine; each does nothing unless overridden.
     */
    protected open fun onPrepareSession() = Unit

    protected open fun onReleaseSession() = Unit

    protected open fun onPreviousRequested() = Unit

    protected open fun onSkipRequested() = Unit

    protected open fun onStopInternal() = Unit

    protected open fun onSeekToMediaItem(mediaItemIndex: Int) = Unit

    /**
     * Moves to the next item's start through seekToDefaultPosition; at the end of the playlist
     * with repeat off, nothing happens.
     */
    protected open fun seekToNextMediaItemInternal() {
        val nextMediaItemIndex = nextMediaItemIndex
        if (nextMediaItemIndex != C.INDEX_UNSET) {
            seekToDefaultPosition(nextMediaItemIndex)
        }
    }

    protected open fun seekToPreviousMediaItemInternal() {
        val previousMediaItemIndex = previousMediaItemIndex
        if (previousMediaItemIndex != C.INDEX_UNSET) {
            seekToDefaultPosition(previousMediaItemIndex)
        }
    }

    // Repeating a single item does not change which item comes next or before.
    private fun repeatModeForNavigation(): Int {
        val repeatMode = repeatMode
        return if (repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else repeatMode
    }

    /**
     * Runs after every flushed state update, sending the reported state to the focus manager and
     * applying the command it returns, unless the last focus reaction set the skip flag.
     */
    private fun updateAudioFocus(playWhenReady: Boolean, playbackState: Int) {
        if (skipNextAudioFocusUpdate) {
            Timber.d(
                "BaseMediaSessionAdapter: updateAudioFocus skipped echoed update, playWhenReady=%s, playbackState=%s, resumeWhenAudioFocusGain=%s",
                playWhenReady,
                playbackState,
                resumeWhenAudioFocusGain,
            )
            // Reset here so that exactly one update is swallowed for each change the adapter made
            // itself.
            skipNextAudioFocusUpdate = false
            return
        }
        Timber.d("BaseMediaSessionAdapter: updateAudioFocus playWhenReady=%s, playbackState=%s", playWhenReady, playbackState)
        handleAudioFocusPlayerCommand(audioFocusManager.updatePlayerState(playWhenReady, playbackState))
    }

    /**
     * Also stores its result in deviceInfo, which is why callers compare against a value they
     * captured beforehand.
     */
    private fun createDeviceInfo(): DeviceInfo {
        val deviceInfo = DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_LOCAL)
            .setMinVolume(streamVolumeManager.minVolume)
            .setMaxVolume(streamVolumeManager.maxVolume)
            .build()
        this.deviceInfo = deviceInfo
        return deviceInfo
    }

    // Audio focus player commands: -1 do not play, 0 wait for callback, 1 play when ready.
    private fun handleAudioFocusPlayerCommand(playerCommand: Int) {
        Timber.d(
            "BaseMediaSessionAdapter: handleAudioFocusPlayerCommand command=%s, playbackState=%s, playWhenReady=%s, isPlaying=%s, resumeWhenAudioFocusGain=%s, skipNextAudioFocusUpdate=%s, hasPlayerError=%s",
            commandName(playerCommand),
            playbackState,
            playWhenReady,
            isPlaying,
            resumeWhenAudioFocusGain,
            skipNextAudioFocusUpdate,
            playerError != null,
        )
        // Worked trace: while playing, a transient loss gives 0, which sets the resume flag and
        // pauses, and a later gain gives 1, which sees the flag, clears it and plays again. A loss
        // that gives -1 pauses and clears the flag, so the later 1 resumes nothing.
        when (playerCommand) {
            -1 -> {
                if (playWhenReady) {
                    this.resumeWhenAudioFocusGain = false
                    Timber.d("BaseMediaSessionAdapter: audio focus command DO_NOT_PLAY, pausing immediately")
                    skipNextAudioFocusUpdate = true
                    setPlayWhenReadyInternal(false)
                } else {
                    // The flag is left alone here, so a resume armed by an earlier transient loss
                    // survives a -1 that arrives while already paused.
                    Timber.d(
                        "BaseMediaSessionAdapter: audio focus command DO_NOT_PLAY, already paused, keeping resumeWhenAudioFocusGain=%s",
                        resumeWhenAudioFocusGain,
                    )
                }
            }

            1 -> {
                if (resumeWhenAudioFocusGain) {
                    this.resumeWhenAudioFocusGain = false
                    // The flag is consumed even when already playing, so a stale resume cannot
                    // fire on a later gain.
                    if (!playWhenReady) {
                        Timber.d("BaseMediaSessionAdapter: audio focus command PLAY_WHEN_READY, resuming after transient loss")
                        skipNextAudioFocusUpdate = true
                        setPlayWhenReadyInternal(true)
                    } else {
                        Timber.d("BaseMediaSessionAdapter: audio focus command PLAY_WHEN_READY, already playing")
                    }
                } else {
                    Timber.d("BaseMediaSessionAdapter: audio focus command PLAY_WHEN_READY, ignoring because no resume is pending")
                }
            }

            0 -> {
                if (playWhenReady) {
                    this.resumeWhenAudioFocusGain = true
                    Timber.d("BaseMediaSessionAdapter: audio focus command WAIT_FOR_CALLBACK, pausing and waiting for focus gain")
                    skipNextAudioFocusUpdate = true
                    setPlayWhenReadyInternal(false)
                } else {
                    Timber.d("BaseMediaSessionAdapter: audio focus command WAIT_FOR_CALLBACK, already paused so no action")
                }
            }
        }
    }

    /**
     * Engines call this with the values from before and after a state change. Events are queued in
     * a fixed order (error, playback state, playWhenReady, isPlaying) and flushed as one batch.
     * Only afterwards is audio focus updated, so listeners see the new state before any focus
     * reaction changes it again.
     */
    protected fun updateStateAndNotify(
        previousPlaybackState: Int,
        previousPlayWhenReady: Boolean,
        previousPlayerError: PlaybackException?,
        playbackState: Int,
        playWhenReady: Boolean,
        playerError: PlaybackException?,
    ) {
        if (previousPlayerError != playerError) {
            listeners.queueEvent(Player.EVENT_PLAYER_ERROR) { it.onPlayerErrorChanged(playerError) }
            // A change to null sends only onPlayerErrorChanged; a new error also sends
            // onPlayerError.
            if (playerError != null) {
                listeners.queueEvent(Player.EVENT_PLAYER_ERROR) { it.onPlayerError(playerError) }
            }
        }
        if (previousPlaybackState != playbackState) {
            listeners.queueEvent(Player.EVENT_PLAYBACK_STATE_CHANGED) { it.onPlaybackStateChanged(playbackState) }
        }
        if (previousPlayWhenReady != playWhenReady) {
            // Every change is reported with the user-request reason, including pauses made by
            // audio focus or by the noisy listener.
            listeners.queueEvent(Player.EVENT_PLAY_WHEN_READY_CHANGED) {
                it.onPlayWhenReadyChanged(
                    playWhenReady,
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
                )
            }
        }
        // Example: going from READY with playWhenReady false to READY with true flips isPlaying
        // from false to true and queues one event; going from BUFFERING to READY while paused
        // queues none.
        if (isPlayingState(previousPlaybackState, previousPlayWhenReady) != isPlayingState(playbackState, playWhenReady)) {
            listeners.queueEvent(Player.EVENT_IS_PLAYING_CHANGED) {
                it.onIsPlayingChanged(isPlayingState(playbackState, playWhenReady))
            }
        }
        listeners.flushEvents()
        // Uses the new state passed in, not a fresh read from the engine.
        updateAudioFocus(playWhenReady, playbackState)
    }

    protected fun updatePlaybackParametersChanged(
        previousPlaybackParameters: PlaybackParameters,
        playbackParameters: PlaybackParameters,
    ) {
        if (previousPlaybackParameters != playbackParameters) {
            // Sent immediately rather than queued, so it is not batched with the events from
            // updateStateAndNotify.
            listeners.sendEvent(Player.EVENT_PLAYBACK_PARAMETERS_CHANGED) { it.onPlaybackParametersChanged(playbackParameters) }
        }
    }

    /**
     * Suppression is read through playbackSuppressionReason, which is NONE in this class.
     */
    private fun isPlayingState(playbackState: Int, playWhenReady: Boolean): Boolean =
        playbackState == Player.STATE_READY && playWhenReady && playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE

    /**
     * Used only for log messages; the focus handler ignores codes outside -1..1, and they are
     * logged as UNKNOWN.
     */
    private fun commandName(playerCommand: Int): String =
        when (playerCommand) {
            -1 -> "DO_NOT_PLAY"
            0 -> "WAIT_FOR_CALLBACK"
            1 -> "PLAY_WHEN_READY"
            else -> "UNKNOWN($playerCommand)"
        }

    // The playlist is fixed at construction: it is not edited, and there is no video.
    override fun setMediaItem(mediaItem: MediaItem) = Unit
    override fun addMediaItem(mediaItem: MediaItem) = Unit
    override fun addMediaItem(index: Int, mediaItem: MediaItem) = Unit
    override fun addMediaItems(mediaItems: List<MediaItem>) = Unit
    /**
     * Count and lookup both go through a freshly built timeline; getMediaItemAt uses its own
     * Window rather than the shared one.
     */
    override fun getMediaItemCount(): Int = currentTimeline.windowCount
    override fun getMediaItemAt(index: Int): MediaItem = currentTimeline.getWindow(index, Timeline.Window()).mediaItem
    override fun getCurrentManifest(): Any? = null
    /**
     * Window-named Player methods that forward to their media-item counterparts.
     */
    override fun getCurrentWindowIndex(): Int = currentMediaItemIndex
    override fun getNextWindowIndex(): Int = nextMediaItemIndex
    override fun getPreviousWindowIndex(): Int = previousMediaItemIndex
    override fun hasNext(): Boolean = hasNextMediaItem()
    override fun hasNextWindow(): Boolean = hasNextMediaItem()
    override fun hasPrevious(): Boolean = hasPreviousMediaItem()
    override fun hasPreviousWindow(): Boolean = hasPreviousMediaItem()
    override fun next() = seekToNext()
    override fun previous() = seekToPrevious()
    override fun seekToNextWindow() = seekToNextMediaItem()
    override fun seekToPreviousWindow() = seekToPreviousMediaItem()
    override fun isCurrentWindowDynamic(): Boolean = isCurrentMediaItemDynamic
    override fun isCurrentWindowLive(): Boolean = isCurrentMediaItemLive
    override fun isCurrentWindowSeekable(): Boolean = isCurrentMediaItemSeekable
    /**
     * Audio only: the surface size is unknown and every surface setter or clearer is ignored.
     */
    override fun getSurfaceSize(): androidx.media3.common.util.Size = androidx.media3.common.util.Size.UNKNOWN
    override fun clearVideoSurface() = Unit
    override fun clearVideoSurface(surface: Surface?) = Unit
    override fun setVideoSurfaceHolder(surfaceHolder: android.view.SurfaceHolder?) = Unit
    override fun clearVideoSurfaceHolder(surfaceHolder: android.view.SurfaceHolder?) = Unit
    override fun setVideoSurfaceView(surfaceView: android.view.SurfaceView?) = Unit
    override fun clearVideoSurfaceView(surfaceView: android.view.SurfaceView?) = Unit
    override fun setVideoTextureView(textureView: android.view.TextureView?) = Unit
    override fun clearVideoTextureView(textureView: android.view.TextureView?) = Unit
}
