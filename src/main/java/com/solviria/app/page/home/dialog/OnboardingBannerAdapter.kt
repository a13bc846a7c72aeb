/*
 * Supplies GuestOnboardingPage values to a banner carousel. onCreateHolder inflates one item
 * layout per holder, and onBindView passes each page to its holder, which sets the image and the
 * three text resources.
 */
package com.solviria.app.page.home.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemOnboardingBannerBinding
import com.youth.banner.adapter.BannerAdapter

class OnboardingBannerAdapter : BannerAdapter<GuestOnboardingPage, OnboardingBannerAdapter.OnboardingViewHolder>(null) {

    class OnboardingViewHolder(private val binding: ItemOnboardingBannerBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(page: GuestOnboardingPage) {
            binding.ivImage.setImageResource(page.imageRes)
            binding.tvEyebrow.setText(page.eyebrowRes)
            binding.tvTitle.setText(page.titleRes)
            binding.tvDescription.setText(page.descriptionRes)
        }
    }

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): OnboardingViewHolder {
        // attachToRoot is false, so the parent only supplies layout parameters and the view is
        // added by the banner itself.
        val binding = ItemOnboardingBannerBinding.inflate(
            LayoutInflater.from(parent?.context),
            parent,
            false
        )
        return OnboardingViewHolder(binding)
    }

    /**
     * The banner library passes nullable arguments here; if either is null, the holder keeps
     * whatever it showed before.
     */
    override fun onBindView(holder: OnboardingViewHolder?, data: GuestOnboardingPage?, position: Int, size: Int) {
        if (data != null && holder != null) {
            holder.bind(data)
        }
    }
}
