/*
 * Shows a login screen whose sign-in options and agreement notice depend on the region flag from
 * AppInfo. In the CN region it shows WeChat login, an agreement checkbox and a CN-format notice;
 * elsewhere it shows Google login and a plain notice. Email continue (button or keyboard action)
 * and WeChat login pass through checkUserAgreement, which either runs the action at once or hands
 * it to the view model along with dialog text. The checkbox is driven from the view model's
 * uiStateFlow, and every notice is built by buildAgreementText as colored, tappable link spans
 * that open BrowserActivity.
 */
package com.solviria.app.page.login

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.setOnSafeClick as setSingleClick
import com.solviria.app.core.utils.KeyboardActionHelper
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.page.browser.BrowserActivity

import app.ui.binding.LoginBinding

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import logging.Logger
import navigation.NavigationRequest
import navigation.launch
import eventbus.EventBus
import loginstate.LoginStateStore
import config.AppInfo

class LoginActivity : BaseVMActivity<LoginBinding, LoginViewModel>(com.solviria.app.R.layout.activity_login) {

    companion object {
        /**
         * Builds a navigation request that targets this activity, for callers to launch.
         */
        fun createConfig(): NavigationRequest {
            return NavigationRequest(LoginActivity::class.java)
        }
    }

    override fun getBindingVariableId(): Int {
        return 1
    }

    override fun observeViewModel() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so collection stops with the activity; each emitted state
            // overwrites the checkbox, keeping it in step with isPrivacyChecked.
            viewModel.uiStateFlow.collectLatest { state ->
                binding.cbUserAgreement.isChecked = state.isPrivacyChecked
            }
        }
    }

    override fun initView() {
        // The region check is read here and again in setupUserAgreement, and both must agree:
        // WeChat login relies on the checkbox that is only made visible in the CN branch there.
        if (AppInfo.get().regionInfo.isCn) {
            EventBus.get(LoginStateStore::class.java).resetEmailVerificationState()
            binding.wechatLoginBtn.visibility = View.VISIBLE
            binding.googleLoginBtn.visibility = View.GONE
        } else {
            binding.wechatLoginBtn.visibility = View.GONE
            binding.googleLoginBtn.visibility = View.VISIBLE
        }
        // Google login is not routed through checkUserAgreement and starts directly.
        binding.googleLoginBtn.setSingleClick { view ->
            viewModel.onClickGoogleLogin(this)
        }
        binding.wechatLoginBtn.setSingleClick { view ->
            EventBus.get(LoginStateStore::class.java).clearWechatOauthState()
            checkUserAgreement {
                viewModel.onClickWechatLogin()
            }
        }
        initListeners()
        setupUserAgreement()
    }

    private fun checkUserAgreement(onAgreementConfirmed: () -> Unit) {
        val isVisible = binding.cbUserAgreement.visibility == View.VISIBLE
        val isChecked = binding.cbUserAgreement.isChecked
        Logger.i(logTag, "checkUserAgreement user agreement isVisible=$isVisible, checked=$isChecked")
        // A dialog is needed only when the checkbox is visible and unchecked. For example, in CN
        // with the box unchecked the dialog text is built, while outside CN the box is GONE, so
        // the action runs at once.
        val needShowDialog = isVisible && !isChecked
        if (needShowDialog) {
            val formatText = buildAgreementText(
                R.string.str_user_agreement_content,
                R.string.str_dialog_terms_of_use,
                R.string.str_dialog_privacy_policy,
                R.color.core_color_8731ff,
            )
            // The action is not run here; it is passed with the dialog text to
            // showAgreementDialog.
            viewModel.showAgreementDialog(formatText, onAgreementConfirmed)
        } else {
            onAgreementConfirmed.invoke()
        }
    }


    private fun onContinueEmailLogin() {
        Logger.i(logTag, "handleClickContinueEmailLogin")
        checkUserAgreement {
            viewModel.onClickContinueEmailLogin(this)
        }
    }

    /**
     * 根据地区初始化用户协议和勾选
     */
    private fun setupUserAgreement() {
        ViewUtils.reduceHeightToTransparent(binding.userAgreementContainer)
        val isCn = AppInfo.get().regionInfo.isCn
        if (isCn) {
            binding.cbUserAgreement.visibility = View.VISIBLE
            binding.cnUserAgreement.visibility = View.VISIBLE
            binding.userAgreement.visibility = View.GONE
            binding.cnUserAgreement.text = buildAgreementText(
                R.string.str_cn_user_agreement_format,
                R.string.str_signin_terms_of_use,
                R.string.str_signin_privacy_policy,
                R.color.core_color_text_1,
            )
            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
            // would show but not respond.
            binding.cnUserAgreement.movementMethod = LinkMovementMethod.getInstance()
        } else {
            binding.cbUserAgreement.visibility = View.GONE
            binding.cnUserAgreement.visibility = View.GONE
            binding.userAgreement.visibility = View.VISIBLE
            binding.userAgreement.text = buildAgreementText(
                R.string.str_user_agreement_format,
                R.string.str_signin_terms_of_use,
                R.string.str_signin_privacy_policy,
                R.color.core_color_text_1,
            )
            binding.userAgreement.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * 绑定邮箱登录相关的点击与键盘事件
     */
    private fun initListeners() {
        addTouchableView(binding.clearEditLayout)

        KeyboardActionHelper.bindImeAction(binding.emailAddressEt, KeyboardActionHelper.ImeAction.NEXT) {
            Logger.i(logTag, "click keyboard action next")
            onContinueEmailLogin()
            true
        }

        binding.continueBtn.setSingleClick {
            Logger.i(logTag, "click continueBtn")
            onContinueEmailLogin()
        }

        binding.clearEditLayout.setSingleClick {
            binding.emailAddressEt.apply {
                // Clears the field, puts the cursor at the start of the now empty text and keeps
                // focus in it, so typing can resume without a tap.
                setText("")
                setSelection(0)
                requestFocus()
            }
        }
    }

    /**
     * 构建用户协议、服务条款、隐私政策链接文案
     */
    private fun buildAgreementText(
        @StringRes userAgreementRes: Int,
        @StringRes termsOfUseRes: Int, @StringRes privacyPolicyRes: Int, @ColorRes highLightColorRes: Int,
    ): SpannableString {
        val userAgreementStr = getString(userAgreementRes)
        val termsOfUseStr = getString(termsOfUseRes)
        val privacyPolicyStr = getString(privacyPolicyRes)
        // The format receives the terms name first and the privacy name second. For example,
        // "Agree to %s and %s" with "Terms" and "Privacy" gives "Agree to Terms and Privacy".
        val formatString = String.format(userAgreementStr, termsOfUseStr, privacyPolicyStr)
        val spannableString = SpannableString(formatString)
        // Link ranges come from the first occurrence of each name; in the example above, Terms
        // spans 9 to 14 and Privacy spans 19 to 26.
        val termsOfUseStartIndex = formatString.indexOf(termsOfUseStr)
        val termsOfUseEndIndex = termsOfUseStartIndex + termsOfUseStr.length
        val privacyPolicyStartIndex = formatString.indexOf(privacyPolicyStr)
        val privacyPolicyEndIndex = privacyPolicyStartIndex + privacyPolicyStr.length
        // Overriding updateDrawState without calling super drops both the underline and the
        // default link color, which is why a separate ForegroundColorSpan sets the color.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = viewModel.userAgreementUrl
                BrowserActivity.createLaunchRequest(url).launch(this@LoginActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, termsOfUseStartIndex, termsOfUseEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Resolved once without a theme and reused for both links.
        val color = ResourcesCompat.getColor(resources, highLightColorRes, null)
        spannableString.setSpan(
            ForegroundColorSpan(color),
            termsOfUseStartIndex,
            termsOfUseEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Same treatment as the terms link, but it opens protPrivicyUrl.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = viewModel.protPrivicyUrl
                BrowserActivity.createLaunchRequest(url).launch(this@LoginActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

        }, privacyPolicyStartIndex, privacyPolicyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(color),
            privacyPolicyStartIndex,
            privacyPolicyEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Used both as TextView text and as the agreement dialog text, so its spans hold onto the
        // view model and this activity.
        return spannableString
    }
}
