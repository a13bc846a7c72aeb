/*
 * Shows the settings page and keeps its dark-mode label in step with the night-mode state held by
 * ConfigViewModel. observeViewModel subscribes to that state, and updateDarkModeText maps each
 * emitted value to a string, while initView only styles the title bar.
 */
package com.solviria.app.page.config

import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import app.ui.binding.ActivityConfigBinding
import navigation.NavigationRequest

/** 配置页，根据夜间模式状态展示对应文本。 */
class ConfigActivity :
    BaseVMActivity<ActivityConfigBinding, ConfigViewModel>(R.layout.activity_config) {
    companion object {
        /**
         * Builds the request that other pages hand to navigation to open this screen.
         */
        fun createRoute(): NavigationRequest = NavigationRequest(ConfigActivity::class.java)
    }


    override fun getBindingVariableId(): Int = 22

    override fun observeViewModel() {
        viewModel.nightModeState.observe(this) { updateDarkModeText(it) }
    }

    /** 0：跟随系统，1：关闭，2：开启。 */
    private fun updateDarkModeText(state: Int?) {
        // A null value, or any value outside 0 to 2, matches no branch and leaves the current text
        // unchanged.
        when (state) {
            1 -> binding.tvDarkModeState.text = getString(com.readify.app.cn.R.string.str_dark_mode_close)
            2 -> binding.tvDarkModeState.text = getString(com.readify.app.cn.R.string.str_dark_mode_open)
            0 -> binding.tvDarkModeState.text = getString(com.readify.app.cn.R.string.str_dark_mode_follow_system)
        }
    }

    override fun getNavigationBarColor(): Int = resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2)

    override fun initView() {
        titleBar.setBackgroundColor(resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2))
        titleBar.setTitleText(com.readify.app.cn.R.string.str_settings)
    }
}
