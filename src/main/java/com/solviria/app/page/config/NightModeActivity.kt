/*
 * Lets the user choose the light or night theme, or follow the system setting. The view model's
 * nightModeState drives the controls through updateThemeSelection. User taps flow back to the view
 * model through the two listeners registered in initView. The shared checkByProgram flag keeps the
 * two directions apart, so control changes made while rendering state are not taken as user input.
 */
package com.solviria.app.page.config

import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import app.ui.binding.ActivityNightModeBinding
import logging.Logger
import navigation.NavigationRequest

/** 夜间模式设置页，负责主题选择与跟随系统开关展示。 */
class NightModeActivity :
    BaseVMActivity<ActivityNightModeBinding, NightModeViewModel>(R.layout.activity_night_mode) {
    companion object {
        fun createRoute(): NavigationRequest = NavigationRequest(NightModeActivity::class.java)
    }

    /**
     * Starts true, so listener events fired before the first state render are ignored. Only
     * rendering a state of 0, 1 or 2 clears it.
     */
    private var checkByProgram = true

    override fun getBindingVariableId(): Int = 41

    override fun observeViewModel() {
        viewModel.nightModeState.observe(this) { updateThemeSelection(it) }
    }

    /** 根据当前页面状态同步主题选项和跟随系统开关（0：跟随系统，1：日间，2：夜间）。 */
    private fun updateThemeSelection(state: Int?) {
        // Each branch raises the flag before touching the controls and drops it afterwards. The
        // listeners fired by isChecked, clearCheck and check then return early instead of writing
        // the same state back. A null or other value changes nothing, including the flag.
        when (state) {
            0 -> {
                checkByProgram = true
                binding.rgThemeGroup.clearCheck()
                binding.tvSettingNightFollow.isChecked = true
                binding.rvThemes.visibility = View.GONE
                checkByProgram = false
            }

            2 -> {
                checkByProgram = true
                binding.tvSettingNightFollow.isChecked = false
                binding.rvThemes.visibility = View.VISIBLE
                binding.rgThemeGroup.check(R.id.rb_setting_night)
                checkByProgram = false
            }

            1 -> {
                checkByProgram = true
                binding.tvSettingNightFollow.isChecked = false
                binding.rvThemes.visibility = View.VISIBLE
                binding.rgThemeGroup.check(R.id.rb_setting_light)
                checkByProgram = false
            }
        }
    }

    private fun onThemeRadioChanged(rg: RadioGroup, checkID: Int) {
        if (checkByProgram) {
            Logger.debug(logTag, "initView:change by program!")
            return
        }
        // A cleared group reports -1, which matches neither id and is ignored.
        when (checkID) {
            R.id.rb_setting_light -> {
                Logger.debug(logTag, "initView:rb_setting_light click!")
                viewModel.selectLightMode()
            }

            R.id.rb_setting_night -> {
                Logger.debug(logTag, "initView:rb_setting_night click!")
                viewModel.selectNightMode()
            }
        }
    }

    private fun onFollowSystemChanged(compoundButton: CompoundButton, checked: Boolean) {
        // Logged before the flag check, so programmatic toggles also appear in the log, with
        // checkByProgram=true.
        Logger.debug(logTag, "initView:follow system click! checkByProgram=$checkByProgram")
        if (checkByProgram) {
            return
        }
        // Only user toggles reach this point; the new checked value is forwarded unchanged.
        viewModel.setFollowSystem(checked)
    }

    override fun getNavigationBarColor(): Int = resources.getColor(com.readify.app.cn.R.color.core_color_page_bg)

    override fun initView() {
        titleBar.setTitleText(com.readify.app.cn.R.string.str_settings)
        binding.rgThemeGroup.setOnCheckedChangeListener { rg, checkID ->
            onThemeRadioChanged(rg, checkID)
        }
        binding.tvSettingNightFollow.setOnCheckedChangeListener { compoundButton, checked ->
            onFollowSystemChanged(compoundButton, checked)
        }
    }
}
