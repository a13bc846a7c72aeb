/*
 * Shows the profile page with its title bar tinted to the page background color, and gives other
 * screens a launch request that opens it with no arguments.
 */
package com.solviria.app.page.profile

import app.ui.binding.ActivityProfileBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import navigation.NavigationRequest

class ProfileActivity : BaseVMActivity<ActivityProfileBinding, ProfileViewModel>(R.layout.activity_profile) {

    override fun initView() {
        titleBar.setBackgroundColor(resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2))
    }

    override fun getBindingVariableId(): Int = 44

    override fun observeViewModel() {
    }

    /**
     * Uses the same color as the title bar in initView, so both bars match the page background.
     */
    override fun getNavigationBarColor(): Int {
        return resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2)
    }

    companion object Launcher {
        fun createLaunchRequest(): NavigationRequest = NavigationRequest(ProfileActivity::class.java)
    }
}
