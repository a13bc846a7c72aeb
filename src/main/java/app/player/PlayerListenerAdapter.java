/*
 * Implements Player.Listener with each callback it declares overridden as an empty method. A
 * listener can extend it and override only the events it needs. Callbacks not declared here fall
 * back to the interface's own defaults.
 */
package app.player;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * Every callback is an empty override, so a subclass overrides only the events it cares about and
 * inherits no-ops for the rest. Because this class is abstract, any abstract method added to
 * Player.Listener without an override here must be implemented by every subclass.
 */
public abstract class PlayerListenerAdapter implements Player.Listener {

    /**
     * Only fires when a video frame is rendered, so an audio-only player never triggers it.
     */
    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands events) {}

    @Override
    public void onDeviceInfoChanged(DeviceInfo info) {}

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onTracksChanged(Tracks tracks) {}

    /**
     * Both cue overloads are empty, so a subclass that shows text tracks overrides the one it
     * consumes.
     */
    @Override
    public void onCues(List<Cue> cues) {}

    @Override
    public void onCues(CueGroup cueGroup) {

    }

    @Override
    public void onAudioSessionIdChanged(int volume) {}

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

    @Override
    public void onLoadingChanged(boolean mute) {}

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onMetadata(Metadata error) {}

    @Override
    public void onSeekBackIncrementChanged(long durationMs) {}

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    /**
     * The library calls this after the individual callbacks of the same iteration, so an override
     * can react once to several changes through the events set.
     */
    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    /**
     * The reason argument tells a seek apart from an automatic transition or other jump, and the
     * two positions describe where playback was and where it is now.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters timeline) {

    }

    @Override
    public void onSeekForwardIncrementChanged(long offsetMs) {

    }

    @Override
    public void onDeviceVolumeChanged(int reason, boolean playWhenReady) {}

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipsSilence) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onVolumeChanged(float speed) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onPlayerStateChanged(boolean isPlaying, int reason) {
    }

    /**
     * The int is one of Player's STATE_ constants, such as buffering, ready or ended.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
    }

    /**
     * The error can be null, which signals that a previous error was cleared.
     */
    @Override
    public void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    public void onRepeatModeChanged(int state) {

    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long positionMs) {
    }
}
