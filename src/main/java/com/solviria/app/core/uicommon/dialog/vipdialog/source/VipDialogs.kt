package com.solviria.app.core.uicommon.dialog.vipdialog.source

import androidx.lifecycle.LifecycleOwner

/** Shows a [VipDialog] under [tag] from this activity or fragment, replacing one shown there. */
fun LifecycleOwner.showVipDialog(tag: String, configure: VipDialog.() -> Unit): VipDialog =
    DialogUtils.show(this, tag, configure)

@JvmName("showVipDialogFor")
fun showVipDialog(owner: LifecycleOwner, tag: String, configure: VipDialog.() -> Unit): VipDialog =
    DialogUtils.show(owner, tag, configure)

fun LifecycleOwner.dismissVipDialog(tag: String) = DialogUtils.dismiss(this, tag)
