package app.player;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.a1_2;
import androidx.media3.common.b_2;
import androidx.media3.common.e0_2;
import androidx.media3.common.e1_2;
import androidx.media3.common.f0_2;
import androidx.media3.common.i0_2;
import androidx.media3.common.j0_2;
import androidx.media3.common.n_2;
import androidx.media3.common.r0_2;
import androidx.media3.common.w0;

import app.text.Cue;
import app.text.CueGroup;

import java.util.List;

/**
 * Every callback is an empty override, so a subclass overrides only the events it cares about and
 * inherits no-ops for the rest. Because this class is abstract, any abstract method added to
 * j0_2.d_2 without an override here must be implemented by every subclass.
 */
public abstract class PlayerListenerAdapter implements j0_2.d_2 {

    @Override
    public void T() {

    }

    @Override
    public void Y(j0_2.b_2 events) {}

    @Override
    public void x(f0_2 info) {}

    @Override
    public void j0(r0_2 timeline, int reason) {}

    @Override
    public void R(w0 tracks) {}

    @Override
    public void p(List<Cue> cues) {}

    @Override
    public void l(CueGroup cueGroup) {

    }

    @Override
    public void c0(int volume) {}

    @Override
    public void h0(b_2 audioAttributes) {}

    @Override
    public void M(boolean shuffleModeEnabled) {}

    @Override
    public void e(boolean mute) {}

    @Override
    public void X(int width, int height) {}

    @Override
    public void k(i0_2 error) {}

    @Override
    public void r0(long durationMs) {}

    @Override
    public void m0(e0_2 mediaMetadata) {}

    @Override
    public void e0(j0_2 player, j0_2.c_2 events) {

    }

    @Override
    public void v0(j0_2.e_2 oldPosition, j0_2.e_2 newPosition, int reason) {

    }

    @Override
    public void o0(a1_2 timeline) {

    }

    @Override
    public void n0(long offsetMs) {

    }

    @Override
    public void N(int reason, boolean playWhenReady) {}

    @Override
    public void P(e0_2 mediaMetadata) {}

    @Override
    public void l0(boolean playWhenReady, int reason) {}

    @Override
    public void I(int reason) {
    }

    @Override
    public void d0(boolean skipsSilence) {}

    @Override
    public void p0(n_2 playbackParameters) {}

    @Override
    public void E(boolean isLoading) {

    }

    @Override
    public void f0(float speed) {

    }

    @Override
    public void c(e1_2 videoSize) {

    }

    @Override
    public void s0(boolean isPlaying, int reason) {
    }

    @Override
    public void s(int playbackState) {
    }

    @Override
    public void q0(PlaybackException error) {

    }

    @Override
    public void D(int state) {

    }

    @Override
    public void O(long positionMs) {
    }
}
