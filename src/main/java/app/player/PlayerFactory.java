/*
 * Builds an ExoPlayer for speech playback with a load control whose buffer targets stay between
 * 500 and 1000 ms, starting after 50 ms buffered (100 ms after a rebuffer) and favouring time over
 * size limits. It also sets media-usage speech audio attributes with audio-focus handling off,
 * applies a network wake mode and attaches the caller's listener before returning.
 */
package app.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

public abstract class PlayerFactory {

  public static ExoPlayer createPlayer(Context context, Player.Listener listener) {
    // 自定义 LoadControl 参数
    DefaultLoadControl loadControl =
        new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs= */ 500,          // 最小缓冲时长（毫秒）
                /* maxBufferMs= */ 1000,         // 最大缓冲时长（毫秒）
                /* bufferForPlaybackMs= */ 50,   // 开始播放前的缓冲时长（毫秒）
                /* bufferForPlaybackAfterRebufferMs= */ 100 // 缓冲后继续播放的时长（毫秒）
            )
            .setPrioritizeTimeOverSizeThresholds(true) // 优先考虑缓冲时长，而不是内存限制
            .build();
    // The load control is supplied through the builder because a built ExoPlayer offers no setter
    // to replace it.
    ExoPlayer player = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
    // set audio attributes
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), false);
    // The network wake mode keeps the CPU and Wi-Fi awake during playback, but only if the app
    // holds the WAKE_LOCK permission.
    player.setWakeMode(C.WAKE_MODE_NETWORK);
    player.addListener(listener);
    return player;
  }
}
