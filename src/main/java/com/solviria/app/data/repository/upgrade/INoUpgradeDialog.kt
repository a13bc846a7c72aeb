package com.solviria.app.data.repository.upgrade

/**
 * 标识是否显示版本更新弹窗
 */
interface INoUpgradeDialog {
    /**
     * 是否显示版本更新弹窗
     *
     */
    fun shouldShowUpgradeDialog() = false
}
