/*
 * A bottom control bar for the reader's read-aloud mode: it inflates a data-bound layout and
 * exposes chainable setters that attach click and seek listeners to its child views. The host
 * pushes playback state through setPlaying, progress through updateProgress and
 * setSeekBarProgress, and the current voice through the avatar setters. Two flags are shared
 * across methods. `ttsState` decides which play-button icon refreshTtsState paints, and
 * `available` decides whether that repaint happens and whether a voice tap reaches its listener.
 * `forceShowToast` is set by taps on the previous and next texts and consumed by the next seek-bar
 * progress change.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as click
import com.solviria.app.core.extensions.formatDuration
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.utils.VoiceLocaleHelper
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatar2
import com.solviria.app.resource.R as ResourceR
import com.solviria.mid.commonbiz.reddot.RedDotManager

import app.reader.databinding.VoiceBarBinding

import analytics.ReaderEvent

import image.CoverImage

import kotlinx.coroutines.launch

import logging.Logger

import ttsstate.AvatarState

import java.util.Locale

class TtsBottomMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    companion object {

    }

    /**
     * Every later access goes through `?.`, so when this is null each setter and listener
     * registration silently does nothing, and the view getters fall back to this frame.
     */
    private var binding: VoiceBarBinding? = null
    /**
     * Null until setPlaying is first called; refreshTtsState treats null like Idle and shows the
     * playing drawable.
     */
    private var ttsState: AvatarState? = null
    /**
     * One-shot flag. It stays true until the seek bar reports a progress change, whether that
     * comes from the user or is set by code.
     */
    private var forceShowToast = false
    /**
     * Read at click time by the voice listener and at refresh time by setPlaying, setAvailable and
     * onNightModeChanged; setAvailable is the only method that changes it.
     */
    private var available = true

    init {
        // Inflating with attachToRoot false and then calling addView makes the inflated view the
        // only child here and the binding's root.
        val view =
            LayoutInflater.from(context).inflate(R.layout.tts_bottom_menu, this, false)
        binding = DataBindingUtil.bind(view)
        addView(view)
    }


    /**
     * 刷新TTS播放/暂停按钮状态
     */
    private fun refreshTtsState() {
        Logger.log("TtsBottomMenu", "ttsState:" + ttsState)

        // The state is mapped to an icon as follows: TtsPlayStates shows the spinner, and Paused
        // shows the ic_pause drawable. Playing, Idle, Ready and null all show ic_playing.
        when (ttsState) {
            AvatarState.TtsPlayStates -> showLoadingState()
            AvatarState.Playing -> showPlayingState()
            AvatarState.Paused -> showPausedState()
            AvatarState.Idle -> showPlayingState()
            AvatarState.Ready -> showPlayingState()
            null -> showPlayingState()
        }
    }
    private fun setPlaceholderAvatar(avatar: VoiceAvatar) {
        // Used as the error fallback when a remote voice avatar fails to load.
        avatar.setDrawableResource(CoreR.drawable.core_ic_default_placeholder)
    }
    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        val loadingDrawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_tts_loading,
                null
            )
        binding?.avatarIcon?.setImageDrawable(loadingDrawable)
        // The spinner is made visible before start(); the two other states stop it first and then
        // hide it, so it never keeps animating while hidden.
        binding?.loadingView?.visibility = VISIBLE
        binding?.loadingView?.start()
    }

    /**
     * 显示播放状态
     */
    private fun showPlayingState() {
        val playingDrawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_playing,
                null
            )
        binding?.avatarIcon?.setImageDrawable(playingDrawable)
        binding?.loadingView?.stop()
        binding?.loadingView?.visibility = GONE
    }

    /**
     * 显示暂停状态
     */
    private fun showPausedState() {
        val pauseDrawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_pause,
                null
            )
        binding?.avatarIcon?.setImageDrawable(pauseDrawable)
        binding?.loadingView?.stop()
        binding?.loadingView?.visibility = GONE
    }

    private fun updateDurationVisibility(showPlayDuration: Boolean) {
        binding?.apply {
            // In listen mode (true), statusText and titleText show the played and remaining time
            // and the two prev/next tap texts are hidden. With false the four views swap, so
            // exactly one pair is visible either way.
            durationText.visibility = if (showPlayDuration) GONE else VISIBLE
            statusText.visibility = if (showPlayDuration) VISIBLE else GONE
            elapsedText.visibility = if (showPlayDuration) GONE else VISIBLE
            titleText.visibility = if (showPlayDuration) VISIBLE else GONE
        }

    }

    private fun setTtsPlayerMenuVisible(visible: Boolean) {
        binding?.voiceContainer?.isVisible = visible
    }

    fun setMaxPageSize(size: Int): TtsBottomMenu {
        Logger.log("TtsBottomMenu", "setMaxPageSize: $size")
        // The seek range becomes 0..size, so a size of 120 lets progress values 0 to 120 map onto
        // the bar.
        binding?.progressSeekBar?.max = size
        return this
    }

    fun setReadingMode(currentReadingMode: ReadingMode) {
        // Only LISTEN shows the voice container and the duration pair; every other mode hides the
        // container and shows the prev/next texts.
        val isLiten = currentReadingMode == ReadingMode.LISTEN
        setTtsPlayerMenuVisible(isLiten)
        updateDurationVisibility(isLiten)
    }

    fun updateProgress(progressData: TtsPlaybackProgressManager.TtsPlaybackProgressData) {
        binding?.apply {
            statusText.text = formatDuration(progressData.playedMillis)
            // Remaining time gets a leading minus, so 90,000 ms left is shown as "-" followed by
            // formatDuration(90000).
            titleText.text = "-"+formatDuration(progressData.remainingMillis)
        }
    }

    /**
     * Returns the inflated layout root, or this frame when binding failed.
     */
    fun getBindingRooView(): View = binding?.root ?: this

    fun getBottomDialogAnchorView(): View = binding?.voiceContainer ?: this

    fun setOnProgressChangeListener(onProgress: ProgressListener): TtsBottomMenu {
        // The seek bar holds a single listener, so calling this again replaces the previous
        // ProgressListener.
        binding?.progressSeekBar?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic changes are normally ignored. After a prev/next text tap, though,
                // the first change is forwarded with forceShowToast=true and fromUser=false, and
                // the flag is then cleared so later updates from code stay silent.
                if (fromUser || forceShowToast) {
                    onProgress.onProgressChanged2(progress, forceShowToast, fromUser)
                    forceShowToast = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBar?.progress?.apply {
                    // Reports the progress at the moment the drag starts, before the finger moves.
                    onProgress.onProgressPreview(this)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Analytics fire on every release; after that, the final progress is handed to
                // onStartProgress.
                Reader.emitAnalytics(ReaderEvent("Reader_Click_ProgressDrag"))
                AnalyticsUtil.reportDrag("rdify_ainvest_reader_progressBar_progressIndicator")
                seekBar?.progress?.apply {
                    onProgress.onStartProgress(this)
                }
            }
        })
        return this
    }

        /**
         * 读音人
         */
        fun setOnVoiceClickListener(listener: View.OnClickListener): TtsBottomMenu {
            // The voice picker is opened from progressContainer. The analytics events and the
            // red-dot refresh run on every tap, even when no TTS voice is available.
            binding?.progressContainer?.click {
                Reader.emitAnalytics(ReaderEvent("Listener_Click_Choose"))
                Reader.emitAnalytics(ReaderEvent("Reader_Click_Voice"))
                AnalyticsUtil.reportClick("rdify_ainvest_reader_bottomPlayerBar_choosevoice")
                //红点判断
                it?.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    // Launched in the tapped view's lifecycle scope; if the view has no lifecycle
                    // owner, the refresh is skipped.
                    RedDotManager.refresh("reader/bottom_menu/avatar")
                }
                // `available` is checked on each tap, not when the listener is registered, so a
                // later setAvailable call takes effect without registering again.
                if (available) {
                    listener.onClick(it)
                } else {
                    ToastUtils.showShort(ResourceR.string.str_no_tts_available)
                }

            }
            return this
        }


        fun setOnPrevTextClickListener(action: (View) -> Unit): TtsBottomMenu {
            binding?.elapsedText?.click {
                if (it != null) {
                    // The flag is set before the action runs, so a seek-bar change caused by the
                    // action is forwarded to onProgressChanged2.
                    forceShowToast = true
                    action(it)
                }
            }

            return this
        }

        /**
         * 播放/暂停按钮
         */
        fun setOnPlayToggleClickListener(action: (Boolean) -> Unit): TtsBottomMenu {
            binding?.avatarIcon?.click {
                // Taps during loading are dropped. A stored Paused passes true, and every other
                // state, including null, passes false.
                when (ttsState ) {
                    is AvatarState.TtsPlayStates -> return@click
                    is AvatarState.Paused -> action(true)
                    else ->action(false)
                }
            }
            return this
        }

        fun setAndroidTtsVoice(voice: VoiceItem) {
            // Only BaseVoiceItem values change the avatar; any other VoiceItem leaves the current
            // avatar as it is.
            if (voice !is VoiceItem.BaseVoiceItem) return // ignore other types
            binding?.voiceAvatar?.let { avatar ->
                if (voice is VoiceItem.LocalVoiceItem) {
                    // A local voice uses a drawable resolved from its locale; when no resource
                    // exists for that locale, the default placeholder is used instead.
                    val resolved = VoiceLocaleHelper.resolveLocaleResource(context, voice.locale)
                    val drawable = if(!VoiceLocaleHelper.hasLocaleResource(context, resolved)){
                        CoreR.drawable.core_ic_default_placeholder
                    }else{resolved}
                    avatar.setDrawableResource(drawable)
                } else {
                    val imageView = avatar.getAvatarView()
                    // Load remote avatar; fall back to the placeholder on error
                    ImageLoader.loadImage(
                        this.context,
                        CoverImage.CoverUrl(voice.remoteAvatarUrl ?: ""),
                        imageView,
                        CoverImage.CoverPlaceholder(CoreR.drawable.core_ic_default_placeholder),
                        onLoadError = { setPlaceholderAvatar(avatar) }
                    )
                }
            }
        }

        fun setOnNextTextClickListener(action: (View) -> Unit): TtsBottomMenu {
            binding?.durationText?.click {
                if (it != null) {
                    forceShowToast = true
                    action(it)
                }
            }
            return this
        }

        fun setAvailable(available: Boolean) {
            // The flag is stored first, because the voice click listener and later setPlaying
            // calls read it.
            this.available = available
            binding?.run {
                // Disabling these two containers blocks the speed button and the avatar area,
                // while the icons below switch to their disabled drawables.
                actionLayoutRight.isEnabled = available
                avatarContainer.isEnabled = available
                if (!available) {
                    voiceAvatar.setDrawableResource(R.drawable.ic_voice_disable)
                       avatarIcon.setImageResource(R.drawable.ic_play_stop_disable)

                }

            }
            // This runs after the binding block, so re-enabling repaints the play icon from the
            // stored state. The voice avatar keeps its disabled drawable until one of the avatar
            // setters runs again.
            if (available) {
                refreshTtsState()
            }

        }
        fun setAvatarResource(resId: Int) {
            binding?.voiceAvatar?.setDrawableResource(resId)
        }

        // Apply multi-role avatar (voice-plan style) to bottom menu
        fun setMultiRolePlanAvatar(avatar: VoiceAvatar2) {
            // A Resource avatar sets one drawable; a Composite avatar passes its list of images to
            // the avatar view.
            binding?.voiceAvatar?.let { voiceAvatar ->
                when (avatar) {
                    is VoiceAvatar2.Resource -> {
                        voiceAvatar.setDrawableResource(avatar.resId)
                    }
                    is VoiceAvatar2.Composite -> {
                        voiceAvatar.setCompositeImages(avatar.images)
                    }

                }
            }
        }


        fun setOnSpeedClickListener(listener: View.OnClickListener): TtsBottomMenu {
            // The speed button is actionLayoutRight, which setAvailable disables when no TTS voice
            // is available.
            binding?.actionLayoutRight?.click {
                //接口上报
                Reader.emitAnalytics(ReaderEvent("Listener_Click_Speed"))
                AnalyticsUtil.reportClick("rdify_ainvest_reader_bottomPlayerBar_speedBtn")
                listener.onClick(it)
            }
            return this
        }

        /**
         * 上一章按钮
         */
        fun setOnPrevClickListener(listener: View.OnClickListener): TtsBottomMenu {
            // The previous-chapter action is bound to pauseIcon, as the view stands in the layout
            // binding.
            binding?.pauseIcon?.click {
                //接口上报
                AnalyticsUtil.reportClick("rdify_ainvest_reader_bottomPlayerBar_rewindBtn")
                listener.onClick(it)
            }
            return this
        }

        /**
         * 下一章按钮
         */
        fun setOnNextClickListener(listener: View.OnClickListener): TtsBottomMenu {
            // The next-chapter action is bound to playIcon.
            binding?.playIcon?.click {
                AnalyticsUtil.reportClick("rdify_ainvest_reader_bottomPlayerBar_forwardBtn")
                //接口上报
                listener.onClick(it)
            }
            return this
        }

        /**
         * 设置值SeekBar进度
         */
        fun setSeekBarProgress(progress: Int) {
            // Negative values are clamped, so -3 becomes 0.
            binding?.progressSeekBar?.progress = progress.coerceAtLeast(0)
        }

        /**
         * 设置播放状态
         */
        fun setPlaying(ttsState: AvatarState) {
            // The state is stored even when unavailable, so a later setAvailable(true) repaints
            // the latest state rather than a stale one.
            this.ttsState = ttsState
            if (available) {
                refreshTtsState()
            }
        }

        /**
         * 设置语速
         */
        fun setSpeed(speed: Double?) {
            // A null speed is shown as 1.0. Locale.US keeps the decimal point a dot, so 1.5
            // becomes "1.5" in the speed label.
            val speedString = String.format(Locale.US, "%.1f", speed ?: 1.0)
            binding?.closeText?.text = resources.getString(ResourceR.string.str_speed_x, speedString)
        }

        /**
         * Colours and drawables are reloaded from resources so that they pick up the night or day
         * variants; while available, the play icon is repainted from the stored state.
         */
        override fun onNightModeChanged(isNight: Boolean) {
            // When unavailable, the play icon is not repainted, so the disabled drawable from
            // setAvailable stays.
            if (available) {
                refreshTtsState()
            }
            binding?.root?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_view_bg
                )
            )
            binding?.durationText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_prev_next_text_color
                )
            )
            binding?.elapsedText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_prev_next_text_color
                )
            )
            binding?.statusText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_playback_duration_text_color
                )
            )
            binding?.titleText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_playback_duration_text_color
                )
            )
            // A new progress drawable is loaded so that the track picks up the current day or
            // night variant.
            binding?.progressSeekBar?.progressDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.reader_page_seek_progress
            )
            binding?.speedText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.reader_color_view_text
                )
            )
            binding?.closeText?.background= ResourcesCompat.getDrawable(
                resources,
                R.drawable.drawable_tv_speed, null)
            binding?.closeText?.setTextColor(ContextCompat.getColor(context, R.color.reader_color_tv_speed))

            binding?.pauseIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_tts_previous, null)
            )
            binding?.playIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_tts_next, null)
            )
            binding?.divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.reader_color_dialog_divider))
        }

        /**
         * During one drag the calls arrive in this order: onProgressPreview at touch start,
         * onProgressChanged2 while moving, and onStartProgress at release. onProgressChanged2 also
         * fires once for a change from code after a prev/next text tap.
         */
        interface ProgressListener {
            /**
             * 拖动准备
             */
            fun onProgressPreview(progress: Int)

            /**
             * 拖动结束
             */
            fun onStartProgress(progress: Int)

            /**
             * 进度变化
             */
            fun onProgressChanged2(progress: Int, forceShowToast: Boolean, fromUser: Boolean)
        }

    

    /**
     * The reader's read-aloud state, shown on the play button (starting and loading show the spinner).
     * The button names what it shows: while reading it shows pause (a tap pauses), while paused play.
     */
    fun setPlaying(state: avatar.AvatarState) = setPlaying(
        when (state) {
            // All three start-up states show the spinner and make play-button taps ignored; any
            // state not named here falls to Idle, which shows ic_playing.
            avatar.AvatarState.Started, avatar.AvatarState.Loading, avatar.AvatarState.Preparing -> AvatarState.TtsPlayStates
            // While the reader is playing, Paused is stored, so the pause drawable is shown and a
            // play-button tap passes true to the toggle action.
            avatar.AvatarState.Playing -> AvatarState.Paused
            avatar.AvatarState.Paused -> AvatarState.Playing
            avatar.AvatarState.Ready -> AvatarState.Ready
            else -> AvatarState.Idle
        }
    )
}
