package com.solviria.app.core.uicommon.dialog.vipdialog.source

import androidx.fragment.app.FragmentActivity

/** Shows a [VipDialog] configured by [configure] over [activity], replacing one shown under [tag]. */
fun showVipDialog(activity: FragmentActivity, tag: String, configure: VipDialog.() -> Unit): VipDialog =
    DialogUtils.show(activity, tag, configure)
