/*
 * Runs a full-screen guest onboarding dialog that first steps through four feature pages in a
 * banner, then shows a card asking where the user came from. Both buttons go to advanceOrSubmit,
 * which uses the visible card and currentPage to move to the next page, switch cards, or post the
 * chosen reason and dismiss. Which card opens first comes from the creation argument or from
 * showSourceCardNow. showSourceCardNow may run before the view exists, so it only sets a flag that
 * setupViews later merges with the argument. Results go to the parent fragment manager under fixed
 * keys.
 */
package com.solviria.app.page.home.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.home.adapter.ReasonAdapter
import app.ui.binding.GuestOnboardingBinding
import locale.LanguageHelper
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick as onSingleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.ClickHaptics
import com.youth.banner.listener.OnPageChangeListener
import telsaria.TelsaRiaData

/**
 * 访客引导弹窗：第一步页面卡片 -> 第二步来源调研卡片。
 */
class GuestOnboardingDialog : BaseBindingDialog<GuestOnboardingBinding>() {
    /**
     * A parent listening under REQUEST_KEY_SOURCE_SELECTED reads an Int under
     * RESULT_KEY_BASE_REASON and a String under RESULT_KEY_REMARK from the result bundle.
     */
    companion object {
        private const val ARG_SHOW_SOURCE_CARD = "arg_show_source_card"
        const val REQUEST_KEY_SOURCE_SELECTED = "guest_onboarding_source_selected"
        const val RESULT_KEY_BASE_REASON = "extra_source_base_reason"
        const val RESULT_KEY_REMARK = "extra_source_remark"

        /**
         * The flag is stored in the arguments Bundle, so the fragment framework restores it when
         * it recreates the dialog.
         */
        fun newInstance(showSourceCardOnStart: Boolean): GuestOnboardingDialog {
            return GuestOnboardingDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SHOW_SOURCE_CARD, showSourceCardOnStart)
                }
            }
        }
    }

    /**
     * Set to true by the argument or by showSourceCardNow, and never set back to false in this
     * class.
     */
    private var showSourceCardOnStart = false
    /**
     * Index of the banner page on screen. onPageSelected updates it and showGuideCard resets it to
     * 0. advanceOrSubmit compares it with onboardingPages.lastIndex.
     */
    private var currentPage = 0
    private val bannerAdapter = OnboardingBannerAdapter()
    /**
     * Lazy because requireContext only works once the fragment is attached. Any language other
     * than "zh" counts as non-Chinese.
     */
    private val isNonChinese by lazy {
        LanguageHelper.currentLanguage(requireContext()) != "zh"
    }
    /**
     * The lambda recomputes the submit button whenever the adapter invokes it.
     */
    private val sourceAdapter by lazy {
        ReasonAdapter(isNonChinese) {
            updateSourceNextButton()
        }
    }
    /**
     * List order is banner order. With four pages, lastIndex is 3: three Next taps from page 0
     * reach page 3, and a fourth opens the source card.
     */
    private val onboardingPages = listOf(
        OnboardingPage(
            iconResId = R.drawable.ic_home_guest_onboarding_welcome,
            titleRes = com.readify.app.cn.R.string.str_guest_onboarding_welcome,
            subtitleRes = com.readify.app.cn.R.string.str_guest_onboarding_readify_ai,
            descRes = com.readify.app.cn.R.string.str_guest_onboarding_welcome_description
        ),
        OnboardingPage(
            iconResId = R.drawable.ic_home_guest_onboarding_upload,
            titleRes = com.readify.app.cn.R.string.str_guest_onboarding_basic,
            subtitleRes = com.readify.app.cn.R.string.str_guest_onboarding_upload_listen,
            descRes = com.readify.app.cn.R.string.str_guest_onboarding_upload_description
        ),
        OnboardingPage(
            iconResId = R.drawable.ic_home_guest_onboarding_voice,
            titleRes = com.readify.app.cn.R.string.str_guest_onboarding_magic,
            subtitleRes = com.readify.app.cn.R.string.str_guest_onboarding_clone_voices,
            descRes = com.readify.app.cn.R.string.str_guest_onboarding_clone_description
        ),
        OnboardingPage(
            iconResId = R.drawable.ic_home_guest_onboarding_multi_voice,
            titleRes = com.readify.app.cn.R.string.str_guest_onboarding_immersive,
            subtitleRes = com.readify.app.cn.R.string.str_guest_onboarding_multi_voice,
            descRes = com.readify.app.cn.R.string.str_guest_onboarding_multi_voice_description
        )
    )

    override fun getLayoutResId(): Int = R.layout.dialog_home_guest_onboarding

    override fun getDialogConfig(): TelsaRiaData {
        return TelsaRiaData()
    }

    override fun applyWindowStyle() {
        setStyle(STYLE_NORMAL, com.readify.app.cn.R.style.IOSAlertDialog)
        // With this false, back presses and outside touches do not close the dialog, so dismiss()
        // in advanceOrSubmit is the only exit in this class.
        isCancelable = false
        // If the dialog has no window yet, the system bar changes below are skipped.
        val window = dialog?.window ?: return
        window.decorView.systemUiVisibility =
            //让内容延伸到导航栏，这样导航栏变透明时才能看到自定义背景
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // 关键：延伸内容到系统栏区域
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // navigationBarColor only takes effect while the window draws system bar backgrounds and
        // FLAG_TRANSLUCENT_NAVIGATION is cleared, hence this flag pair before setting the color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.navigationBarColor = ContextCompat.getColor(requireContext(), com.readify.app.cn.R.color.core_color_white)
    }

    override fun applyWindowDim() {
        dialog?.window?.apply {
            // The attributes are assigned back so the window applies the new dimAmount.
            attributes = dialog?.window?.attributes?.apply {
                dimAmount = 0.3f // 变暗30%
            }
        }
    }

    override fun shouldUseFullScreen(): Boolean {
        return true
    }

    override fun setupViews() {
        binding.lifecycleOwner = viewLifecycleOwner
        // The argument is read here, and a value showSourceCardNow set earlier is kept.
        showSourceCardOnStart = showSourceCardOnStart || arguments?.getBoolean(ARG_SHOW_SOURCE_CARD) == true
        // Both cards are filled before one is chosen, so later switching between them needs no
        // further setup.
        setupBanner()
        setupSourceList()

        if (showSourceCardOnStart) {
            showSourceCard()
        } else {
            showGuideCard()
        }

        // Both buttons share one handler, and the visible card decides what a tap does.
        binding.nextBtn.onSingleClick {
            advanceOrSubmit()
        }

        binding.sourceNextBtn.onSingleClick {
            advanceOrSubmit()
        }
    }

    override fun onDestroyViewCleanup() {
        super.onDestroyViewCleanup()
    }

    private fun setupBanner() {
        bannerAdapter.setDatas(onboardingPages)
        binding.banner
            .addBannerLifecycleObserver(viewLifecycleOwner)
            .setIndicator(binding.indicator, false)
            .setUserInputEnabled(false)
            .addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Keeps currentPage in step with the banner, including the animated moves made by
                // advanceOrSubmit.
                override fun onPageSelected(position: Int) {
                    currentPage = position
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            .setAdapter(bannerAdapter)
        // Starts on the first page without animation, matching the 0 that showGuideCard sets.
        binding.banner.setCurrentItem(0, false)
    }

    private fun setupSourceList() {
        // The third argument numbers the seven items 1 to 7. Only the last one is marked isOther.
        sourceAdapter.submitList(
            listOf(
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_search,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_search,
                    1
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_friend,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_friend,
                    2
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_app_store,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_app_store,
                    3
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_tiktok,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_tiktok,
                    4
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_xiaohongshu,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_xiaohongshu,
                    5
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_official_account,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_official_account,
                    6
                ),
                ReasonAdapter.Item(
                    R.drawable.ic_onboarding_source_social,
                    com.readify.app.cn.R.string.str_guest_onboarding_source_social,
                    7,
                    isOther = true
                )
            )
        )
        binding.sourceList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = sourceAdapter
            // With no item animator, no animations run when items are updated.
            itemAnimator = null
        }
        // Sets the initial button state before any selection exists.
        updateSourceNextButton()
    }

    private fun advanceOrSubmit() {
        // Haptic feedback fires on every tap, including taps that then return without a selection.
        ClickHaptics.perform(requireContext())
        if (binding.sourceCard.isVisible) {
            // With no reason selected, nothing is posted and the dialog stays open.
            val selectedBaseReason = sourceAdapter.selectedBaseReason ?: return
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY_SOURCE_SELECTED,
                Bundle().apply {
                    putInt(RESULT_KEY_BASE_REASON, selectedBaseReason)
                    putString(RESULT_KEY_REMARK, sourceAdapter.submittedOtherInput)
                }
            )
            // Dismisses only after the result has been posted, so the parent receives it first.
            dismiss()
        } else if (currentPage < onboardingPages.lastIndex) {
            binding.banner.setCurrentItem(currentPage + 1, true)
        } else {
            showSourceCard()
        }
    }

    private fun updateSourceNextButton() {
        // Needs both a selection and the adapter's isSubmitEnabled. Colors and isEnabled then
        // follow this one value.
        val enabled = sourceAdapter.selectedBaseReason != null && sourceAdapter.isSubmitEnabled
        val backgroundColorRes = if (enabled) {
            com.readify.app.cn.R.color.core_color_guide_btn_bg
        } else {
            com.readify.app.cn.R.color.core_color_guide_btn_bg_disable
        }
        val textColorRes = if (enabled) {
            com.readify.app.cn.R.color.core_color_guide_btn_text
        } else {
            com.readify.app.cn.R.color.core_color_guide_btn_text_disable
        }

        binding.sourceNextBtn.apply {
            isEnabled = enabled
            // ColorStateList.valueOf applies one color to every state, so the enabled and disabled
            // look comes only from the color chosen here.
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), backgroundColorRes)
            )
            setTextColor(ContextCompat.getColor(requireContext(), textColorRes))
        }
    }

    private fun showGuideCard() {
        // Resets the page counter so advancement counts from the first page.
        currentPage = 0
        binding.guideCard.isVisible = true
        binding.sourceCard.isVisible = false
    }

    private fun showSourceCard() {
        binding.guideCard.isVisible = false
        binding.sourceCard.isVisible = true
        // Every call posts this separate result with an empty bundle, telling the parent that the
        // source card became visible.
        parentFragmentManager.setFragmentResult(
            "guest_onboarding_source_shown",
            Bundle.EMPTY
        )
    }

    /**
     * Safe to call before the view exists. While mBinding is null, only the flag is set, and
     * setupViews later shows the source card because of it.
     */
    fun showSourceCardNow() {
        showSourceCardOnStart = true
        if (mBinding != null) {
            showSourceCard()
        }
    }

}
