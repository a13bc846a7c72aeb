/*
 * Binds a reading statistics card from one HomeReadingStatsUiState: progress, reading time, a goal
 * line and an optional streak line. submitUiState makes the card appear by putting the state in as
 * the only item, or removes it by clearing the list. The goal and streak lines are styled text in
 * which the number inside the localized sentence is bold and has its own color. Clicks on the
 * whole card and on the goal area go to two separate optional callbacks, and the goal callback
 * receives the bound state.
 */
package app.home.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import base.BaseBindingAdapter
import com.readify.app.cn.R
import app.ui.binding.ItemHomeSectionReadingStatsBinding
import app.uistate.HomeReadingStatsUiState

internal class ReadingStatsAdapter(
    private val onClickStats: (() -> Unit)? = null,
    private val onClickGoal: ((HomeReadingStatsUiState) -> Unit)? = null,
) : BaseBindingAdapter<HomeReadingStatsUiState, ItemHomeSectionReadingStatsBinding>(
    com.solviria.app.R.layout.item_home_section_reading_stats,
) {

    private fun onStatsClick(view: View) {
        onClickStats?.invoke()
    }

    private fun onGoalClick(adapter: ReadingStatsAdapter, item: HomeReadingStatsUiState, view: View) {
        onClickGoal?.invoke(item)
    }

    override fun getItemViewType(position: Int): Int = 305

    override fun bind(binding: ItemHomeSectionReadingStatsBinding, item: HomeReadingStatsUiState, position: Int) {
        val context = binding.getRoot().context
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)

        binding.root.setOnClickListener { onStatsClick(it) }
        // The goal listener captures the item of this bind, so a rebind with a new state replaces
        // it.
        binding.goalContainer.setOnClickListener { onGoalClick(this, item, it) }

        binding.progressView.progress = item.progress
        binding.readingTimeTv.text = item.readingDurationText

        // The formatted target is also the text searched for, so it is only highlighted when the
        // localized sentence contains it exactly.
        val formattedTarget = formatMinutes(context, item.targetMinutes)
        binding.goalTv.text = buildHighlightedText(
            fullText = context.getString(R.string.str_home_reading_goal, formattedTarget),
            numberText = formattedTarget,
            normalColor = ContextCompat.getColor(context, R.color.core_color_text_3),
            numberColor = ContextCompat.getColor(context, R.color.core_color_text_1),
        )

        binding.streakTv.visibility = if (item.isStreakVisible) View.VISIBLE else View.GONE
        if (item.isStreakVisible) {
            binding.streakTv.text = buildStreakText(
                fullText = context.getString(R.string.str_home_reading_streak_days, item.streakDays),
                numberText = item.streakDays.toString(),
                binding = binding,
            )
        } else {
            // Clearing the text keeps a reused view from showing an earlier streak while the view
            // is hidden.
            binding.streakTv.text = null
        }

        binding.executePendingBindings()
    }

    fun submitUiState(uiState: HomeReadingStatsUiState) {
        if (uiState.isVisible) setItems(listOf(uiState)) else setItems(emptyList())
    }

    private fun buildHighlightedText(
        fullText: String,
        numberText: String,
        normalColor: Int,
        numberColor: Int,
    ): SpannableStringBuilder {
        return SpannableStringBuilder(fullText).apply {
            // The whole text first gets the normal color, and the number's spans then cover only
            // its range. If indexOf returns -1 the text stays plain in the normal color. Only the
            // first occurrence is styled.
            setSpan(ForegroundColorSpan(normalColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val start = fullText.indexOf(numberText)
            if (start >= 0) {
                val end = start + numberText.length
                setSpan(ForegroundColorSpan(numberColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * Applies the same styling as buildHighlightedText, but takes its two colors from the
     * binding's context.
     */
    private fun buildStreakText(
        fullText: String,
        numberText: String,
        binding: ItemHomeSectionReadingStatsBinding,
    ): SpannableStringBuilder {
        val context = binding.getRoot().context
        val normalColor = ContextCompat.getColor(context, R.color.core_color_text_1)
        val highlightColor = ContextCompat.getColor(context, R.color.core_color_FF862C)
        return SpannableStringBuilder(fullText).apply {
            setSpan(ForegroundColorSpan(normalColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val start = fullText.indexOf(numberText)
            if (start >= 0) {
                val end = start + numberText.length
                setSpan(ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * Splits minutes into hours and a remainder and picks one of three strings. For example, 45
     * gives the minutes string with 45, 120 gives the hours string with 2, and 90 gives the
     * hours-and-minutes string with 1 and 30. Zero gives the minutes string with 0.
     */
    private fun formatMinutes(context: Context, minutes: Int): String {
        val hours = minutes / 60
        val remainMinutes = minutes % 60
        return when {
            hours == 0 -> context.getString(R.string.str_reading_stats_setting_minutes, remainMinutes)
            remainMinutes == 0 -> context.getString(R.string.str_reading_stats_setting_hours, hours)
            else -> context.getString(R.string.str_reading_stats_setting_hours_minutes, hours, remainMinutes)
        }
    }
}
