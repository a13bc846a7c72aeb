package app.player;

import android.content.Context;

import androidx.media3.common.b_2;
import androidx.media3.common.j0_2;
import androidx.media3.exoplayer.m_2;
import androidx.media3.exoplayer.q0_2;

public abstract class PlayerFactory {

  /**
   * Each call builds a separate player with its own load control, and the given listener is passed
   * to it before it is returned.
   */
  public static q0_2 createPlayer(Context context, j0_2.d_2 listener) {
    // 自定义 LoadControl 参数
    m_2 loadControl =
        new m_2.b_2()
            .b(
                /* minBufferMs= */ 500,          // 最小缓冲时长（毫秒）
                /* maxBufferMs= */ 1000,         // 最大缓冲时长（毫秒）
                /* bufferForPlaybackMs= */ 50,   // 开始播放前的缓冲时长（毫秒）
                /* bufferForPlaybackAfterRebufferMs= */ 100 // 缓冲后继续播放的时长（毫秒）
            )
            .c(true) // 优先考虑缓冲时长，而不是内存限制
            .a();
    q0_2 player = new q0_2.b_2(context).L(loadControl).r();
    // set audio attributes
    player.e0(new b_2.e_2().f(1).c(1).a(), false);
    player.P0(2);
    player.O(listener);
    return player;
  }
}
