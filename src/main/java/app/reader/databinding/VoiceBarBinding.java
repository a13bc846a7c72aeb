/*
 * Abstract binding base for a voice playback bar. It holds eighteen views: containers, an avatar,
 * play and pause icons, a title, left and right action rows, elapsed and duration texts, a seek
 * bar, a loading view, and speed and close texts. A subclass supplies them all once through the
 * constructor, and the fields are never reassigned.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.widget.TtsLoading;
import com.solviria.app.reader.widget.voice.VoiceAvatar;

public abstract class VoiceBarBinding extends ViewDataBinding {

    public final FrameLayout voiceContainer;
    public final AppCompatTextView statusText;
    public final FrameLayout avatarContainer;
    public final VoiceAvatar voiceAvatar;
    public final AppCompatImageView avatarIcon;
    /**
     * The divider is typed as a plain View, so any view class in the layout fits it.
     */
    public final View divider;
    public final ImageView playIcon;
    public final ImageView pauseIcon;
    public final AppCompatTextView titleText;
    public final LinearLayout actionLayoutLeft;
    public final LinearLayout actionLayoutRight;
    public final FrameLayout progressContainer;
    public final AppCompatTextView elapsedText;
    public final AppCompatTextView durationText;
    public final AppCompatSeekBar progressSeekBar;
    public final TtsLoading loadingView;
    public final AppCompatTextView speedText;
    public final AppCompatTextView closeText;

    /**
     * Subclasses must pass views in exactly this order. Same-type neighbours such as playIcon and
     * pauseIcon, the two action LinearLayouts, or elapsedText and durationText compile if swapped,
     * but each then drives the other view. For example, elapsed time would show in the duration
     * slot.
     */
    protected VoiceBarBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout voiceContainer,
                              AppCompatTextView statusText,
                              FrameLayout avatarContainer,
                              VoiceAvatar voiceAvatar,
                              AppCompatImageView avatarIcon, View divider,
                              ImageView playIcon, ImageView pauseIcon,
                              AppCompatTextView titleText,
                              LinearLayout actionLayoutLeft,
                              LinearLayout actionLayoutRight,
                              FrameLayout progressContainer,
                              AppCompatTextView elapsedText,
                              AppCompatTextView durationText,
                              AppCompatSeekBar progressSeekBar,
                              TtsLoading loadingView,
                              AppCompatTextView speedText,
                              AppCompatTextView closeText) {
        // localFieldCount is the number of observable fields the subclass watches, and is passed
        // straight to the library.
        super(bindingComponent, root, localFieldCount);
        this.voiceContainer = voiceContainer;
        this.statusText = statusText;
        this.avatarContainer = avatarContainer;
        this.voiceAvatar = voiceAvatar;
        this.avatarIcon = avatarIcon;
        this.divider = divider;
        this.playIcon = playIcon;
        this.pauseIcon = pauseIcon;
        this.titleText = titleText;
        this.actionLayoutLeft = actionLayoutLeft;
        this.actionLayoutRight = actionLayoutRight;
        this.progressContainer = progressContainer;
        this.elapsedText = elapsedText;
        this.durationText = durationText;
        this.progressSeekBar = progressSeekBar;
        this.loadingView = loadingView;
        this.speedText = speedText;
        this.closeText = closeText;
    }
}
