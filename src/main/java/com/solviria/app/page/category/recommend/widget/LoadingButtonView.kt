/*
 * Provides a flat, rounded card button that swaps its title for a progress indicator while
 * loading. Callers describe each look with LoadingButtonViewData and pass it to render, which
 * resets every visual part on each call.
 */
package com.solviria.app.page.category.recommend.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import app.ui.binding.ProgressItemBinding
import com.google.android.material.card.MaterialCardView
import com.readify.app.cn.R

class LoadingButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : MaterialCardView(context, attrs) {
    private lateinit var binding: ProgressItemBinding

    init {
        cardElevation = 0f
        radius = resources.getDimension(R.dimen.dp_10)
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            com.solviria.app.R.layout.view_button_with_loading,
            this,
            false
        )

        addView(binding.root)
    }

    /**
     * While loading, the title is hidden and its text cleared. The image is hidden in every state,
     * and the spinner and title share one colour.
     */
    fun render(data: LoadingButtonViewData) {
        binding.pb.isVisible = data.isLoading
        binding.pb.setIndicatorColor(ContextCompat.getColor(context, data.indicatorColorAndTxtColor))
        binding.ivImage.isVisible = false
        binding.tvTitle.isVisible = !data.isLoading
        binding.tvTitle.text = if(data.isLoading) "" else resources.getString(data.textId)
        binding.tvTitle.setTextColor(ContextCompat.getColor(context, data.indicatorColorAndTxtColor))
        setCardBackgroundColor(ContextCompat.getColor(context, data.bgColor))
    }

    /**
     * The fields hold resource IDs, not resolved colour or string values; render resolves them
     * through ContextCompat and getString.
     */
    data class LoadingButtonViewData(
        val isLoading: Boolean,
        val textId: Int,
        val bgColor: Int = com.readify.app.cn.R.color.core_color_131316,
        val indicatorColorAndTxtColor: Int = com.readify.app.cn.R.color.core_color_white
    )

}
