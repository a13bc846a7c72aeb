/*
 * Builds the reader's toolbar view. It inflates its layout through data binding and offers
 * chainable setters that attach throttled click actions to the back, category, setting and more
 * icons. setUiState stores a ReaderTopMenuUiState in the binding, derives the convert icon and
 * label from the book's original type and layout mode, and can show a balloon tip below the action
 * container. Set the lifecycle owner before a tip is created, since each balloon is built with the
 * owner held at that moment. On a night-mode change the background, icons and text color are
 * reloaded, and the convert icon is derived again from the state kept in the binding.
 */
package com.solviria.app.reader.widget

import analytics.AnalyticsEvent
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import book.OriginalType
import com.solviria.app.core.extensions.setOnSafeClick as setThrottledClick
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.resource.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import app.reader.databinding.ReaderToolbarBaseBinding
import logging.Logger
import com.solviria.app.core.R as CoreR
import com.solviria.app.reader.R as ReaderR

class ReaderTopMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DayNightModeListener {

    companion object {
        private const val TAG = "ReaderTopMenu"
    }

    /**
     * Nullable, so every access uses safe calls; if it is null, the setters and state updates do
     * nothing.
     */
    private val binding: ReaderToolbarBaseBinding? =
        DataBindingUtil.inflate(
            LayoutInflater.from(context), ReaderR.layout.reader_top_menu, this, true,
        )

    /**
     * Given to each new balloon so the balloon follows this lifecycle; it is null unless
     * setLifecycleOwner was called first.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Holds only the most recently created tip; each showConvertTip replaces it.
     */
    private var balloon: Balloon? = null

    init {
        // Background color is set here and set again in onNightModeChanged.
        setBackgroundColor(ContextCompat.getColor(context, ReaderR.color.reader_color_view_bg))
    }

    fun setLifecycleOwner(owner: LifecycleOwner) {
        lifecycleOwner = owner
    }

    fun setOnBackClick(action: () -> Unit) {
        binding?.imgBack?.setThrottledClick { action() }
    }

    fun setOnPlayClick(action: () -> Unit): ReaderTopMenu = apply {
        // The log line is written when the action is registered, not when the icon is tapped;
        // returning this lets calls be chained.
        Logger.d(TAG, "onPlayClick")
        binding?.categoryIcon?.setThrottledClick { action() }
    }

    fun setOnMoreClick(action: () -> Unit): ReaderTopMenu = apply {
        Logger.d(TAG, "onMoreClick")
        binding?.moreIcon?.setThrottledClick { action() }
    }

    fun setOnSettingClick(action: () -> Unit): ReaderTopMenu = apply {
        Logger.d(TAG, "onSettingClick")
        binding?.settingIcon?.setThrottledClick { action() }
    }

    fun setUiState(uiState: ReaderTopMenuUiState) {
        binding?.uiState = uiState
        Logger.d(TAG, "setUiState:$uiState")

        // For types other than Pdf and Txt no icon is returned, so the previous image stays in
        // place.
        getLayoutIconRes(uiState)?.let { iconRes ->
            binding?.convertIcon?.setImageResource(iconRes)
        }

        binding?.convertText?.text = getLayoutLabel(uiState)
        // The tip is shown on every call whose state has showConvertTip set, so repeated updates
        // with the flag can show it again.
        if (uiState.convertState.showConvertTip) {
            showConvertTip(uiState.convertState.originalType)
        }
    }

    private fun getLayoutIconRes(uiState: ReaderTopMenuUiState?): Int? {
        val convertState = uiState?.convertState ?: return null
        // Example: a Pdf book in original layout gets ic_convert_2_pdf, and a Txt book not in
        // original layout gets ic_ai_layout; a null state or any other type gives null.
        return when (convertState.originalType) {
            OriginalType.Pdf -> if (convertState.isOriginalLayout) {
                ReaderR.drawable.ic_convert_2_pdf
            } else {
                ReaderR.drawable.ic_convert_2_epub
            }

            OriginalType.Txt -> if (convertState.isOriginalLayout) {
                ReaderR.drawable.ic_orig_layout
            } else {
                ReaderR.drawable.ic_ai_layout
            }

            else -> null
        }
    }

    private fun getLayoutLabel(uiState: ReaderTopMenuUiState): CharSequence {
        val convertState = uiState.convertState
        // Follows getLayoutIconRes case by case, but other types give an empty label instead of
        // null.
        return when (convertState.originalType) {
            OriginalType.Pdf -> if (convertState.isOriginalLayout) {
                context.getText(R.string.str_reader_view_pdf)
            } else {
                context.getText(R.string.str_reader_view_ebook)
            }

            OriginalType.Txt -> if (convertState.isOriginalLayout) {
                context.getText(R.string.str_reader_origin_layout)
            } else {
                context.getText(R.string.str_reader_ai_layout)
            }

            else -> ""
        }
    }

    private fun showConvertTip(originalType: OriginalType) {
        // Without a binding, no tip is shown and no analytics event is sent.
        val actionContainer = binding?.actionContainer ?: return

        val tip = when (originalType) {
            OriginalType.Pdf -> context.getString(R.string.str_pdf_convert_balloon_text)
            OriginalType.Txt -> context.getString(R.string.str_txt_convert_balloon_text)
            else -> ""
        }

        // The event is sent each time a tip is about to be shown.
        Reader.emitAnalytics(
            AnalyticsEvent(eventName = "Reader_Show_ConvTip")
        )

        balloon = createConvertBalloon(tip)
        balloon?.showAlignBottom(actionContainer)
    }

    private fun createConvertBalloon(text: String): Balloon {
        // The arrow sits on top, centred on the anchor through position 0.5 with ALIGN_ANCHOR. The
        // balloon uses the elastic animation and closes on a tap inside it or a touch outside it.
        return Balloon.Builder(context).apply {
            setArrowSizeResource(CoreR.dimen.dp_10)
            setArrowOrientation(ArrowOrientation.TOP)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setArrowPosition(0.5f)
            setTextSizeResource(CoreR.dimen.sp_14)
            setTextColorResource(CoreR.color.core_color_white)
            setBackgroundColorResource(CoreR.color.core_color_black_80)
            setPaddingResource(CoreR.dimen.dp_10)
            setMarginRightResource(CoreR.dimen.dp_35)
            setBalloonAnimation(BalloonAnimation.ELASTIC)
            setDismissWhenClicked(true)
            setTextGravity(Gravity.START)
            setDismissWhenTouchOutside(true)
            setLifecycleOwner(this@ReaderTopMenu.lifecycleOwner)
        }.setText(text).build()
    }

    /**
     * Resources are looked up again here so the background, icons and text color take the new
     * mode's values.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        setBackgroundColor(ContextCompat.getColor(context, ReaderR.color.reader_color_view_bg))
        binding?.let {
            it.imgBack.setImageResource(ReaderR.drawable.reader_drawable_back)
            it.categoryIcon.setImageResource(ReaderR.drawable.ic_category)
            it.settingIcon.setImageResource(ReaderR.drawable.ic_setting)
            it.moreIcon.setImageResource(ReaderR.drawable.ic_more)
            it.convertText.setTextColor(
                ContextCompat.getColor(
                    context,
                    ReaderR.color.reader_color_text_1,
                ),
            )

            // The icon comes from the uiState stored in the binding, so nothing changes until
            // setUiState has run.
            getLayoutIconRes(it.uiState)?.let { iconRes ->
                it.convertIcon.setImageResource(iconRes)
            }
        }
    }
}
