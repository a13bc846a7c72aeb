/*
 * Runs the account settings screen, where the user changes their avatar and nickname. The view
 * model's flows open and close the dialogs. The activity sends picked image URIs and validated
 * nicknames back to the view model. Each dialog is found by a tag string, through DialogUtils.show
 * and DialogUtils.dismiss, so both calls must use the same tag. imagePickerHelper is only assigned
 * in observeViewModel, so the picker dialog's album and camera actions depend on that method
 * having run first.
 */
package com.solviria.app.page.setting

import android.net.Uri
import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.collect
import com.solviria.app.core.extensions.setOnSafeClick as onClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.utils.EmojiDetector
import telsaria.TelsaRiaData
import imagepicker.ImagePickerHelper
import logging.Logger
import navigation.NavigationRequest
import picselectbinding.DialogPicSelectMethodBinding
import app.ui.binding.ActivitySettingsBinding
import app.reader.databinding.BaseUsernameBinding

class SettingsActivity : BaseVMActivity<ActivitySettingsBinding, SettingsViewModel>(R.layout.activity_settings) {

    override fun getBindingVariableId(): Int =
        62
    override fun getNavigationBarColor(): Int =
        resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2)

    /**
     * Assigned in observeViewModel; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imagePickerHelper: ImagePickerHelper

    override fun initView() {
        titleBar.setBackgroundColor(resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2))
        titleBar.setTitleText(com.readify.app.cn.R.string.str_account)
    }

    override fun observeViewModel() {
        // A picked image's URI goes straight to viewModel.onPickUserAvatar. Errors are only logged
        // and the user sees nothing. The Config values are passed as given.
        imagePickerHelper = ImagePickerHelper(this, this, object : ImagePickerHelper.Callback {
            override fun onSuccess(uri: Uri) {
                Logger.log(
                    logTag,
                    "ImagePickerHelper onSuccess: uri=$uri"
                )
                viewModel.onPickUserAvatar(uri)
            }
            override fun onError(message: String) {
                Logger.log(
                    logTag,
                    "ImagePickerHelper onError: message=$message"
                )
            }
        },
            ImagePickerHelper.Config(
                256,
                256,
                80
            ))

        // The flow controls both directions: true shows the picker sheet and false dismisses it by
        // its tag.
        collect(viewModel.avatarClickFlow) { showAvatarDialog ->
            if(showAvatarDialog) showPicSelectDialog() else dismissPicSelectDialog()
        }

        // Only true acts here. The nickname dialog closes through its own Cancel button or after a
        // successful save.
        collect(viewModel.userNameClickFlow) { showEditUserNameDialog ->
            if(showEditUserNameDialog) showUserNameDialog()
        }
    }

    /**
     * Shows the nickname dialog under the tag "edit_username_dialog", prefilled with the nickname
     * currently shown on the page.
     */
    private fun showUserNameDialog() {
        DialogUtils.show(
            this, "edit_username_dialog"
        ) {
            setLayoutRes(com.readify.app.cn.R.layout.dialog_edit_username)
            onBind { dialogBinding: BaseUsernameBinding ->
                dialogBinding.btnCancel.onClick {
                    dismissEditUsernameDialog()
                }

                // Only names that pass validateUserName reach handleEditUserName. The dialog stays
                // open until nicknameResultFlow reports the outcome.
                dialogBinding.btnSave.onClick {
                    val username = dialogBinding.usernameInput.text.toString()
                    if (validateUserName(dialogBinding, username)) {
                        viewModel.handleEditUserName(username)
                    }
                }
                dialogBinding.usernameInput.setText(this@SettingsActivity.binding.nicknameText.text.toString())
                // Deferred 500 ms, then KeyboardUtils.showSoftInput is run on the input and the cursor is
                // moved past the prefilled nickname so typing appends to it.
                dialogBinding.usernameInput.postDelayed({
                    KeyboardUtils.showSoftInput(dialogBinding.usernameInput)
                    dialogBinding.usernameInput.setSelection(dialogBinding.usernameInput.text.toString().length)
                }, 500)

                // This collection starts inside onBind, so each bind adds a new collector. A false
                // result keeps the dialog open with a generic error in tvTips, and true dismisses
                // it.
                collect(viewModel.nicknameResultFlow) { isSuccess ->
                    if (!isSuccess) {
                        dialogBinding.tvTips.visibility = View.VISIBLE
                        dialogBinding.tvTips.text =
                            getString(com.readify.app.cn.R.string.str_something_went_wrong_please_try_again_later)
                    } else {
                        dismissEditUsernameDialog()
                    }
                }

            }
            onViewReady {
                // Runs in onViewReady because the dialog's window is only available once its view
                // exists.
                dialog?.window?.setWindowAnimations(com.readify.app.cn.R.style.DialogIOSAnimation)
            }
        }.onDismiss {
            Logger.log(
                logTag,
                "UserName onDismiss"
            )
        }
    }

    /**
     * Checks run in order: empty, longer than 20, then emoji. The first failing check shows its
     * message and returns false. For example, a 21-character name shows the maximum-length message
     * with 20 as its argument. length counts UTF-16 chars, so some symbols count as two. A passing
     * name hides tvTips.
     */
    private fun validateUserName(dialogBinding: BaseUsernameBinding, username: String): Boolean {
        if (username.isEmpty()) {
            dialogBinding.tvTips.visibility = View.VISIBLE
            dialogBinding.tvTips.text = getString(com.readify.app.cn.R.string.str_nick_empty)
            return false
        } else if (username.length > 20) {
            dialogBinding.tvTips.visibility = View.VISIBLE
            dialogBinding.tvTips.text = getString(com.readify.app.cn.R.string.str_nick_maximum, 20)
            return false
        } else if (EmojiDetector.containsEmoji(username)) {
            dialogBinding.tvTips.visibility = View.VISIBLE
            dialogBinding.tvTips.text = getString(com.readify.app.cn.R.string.str_nick_emoji)
            return false
        }
        dialogBinding.tvTips.visibility = View.GONE
        return true
    }

    private fun dismissPicSelectDialog() {
        // The tag must match the one used in showPicSelectDialog, or nothing is dismissed.
        DialogUtils.dismiss(this, "pic_select_method_dialog")
    }

    private fun dismissEditUsernameDialog() {
        // The tag must match the one used in showUserNameDialog.
        DialogUtils.dismiss(this, "edit_username_dialog")
    }

    /**
     * Shows the bottom picker sheet under the tag "pic_select_method_dialog". Tapping the blank
     * area or the down-arrow layout closes it, and the album or camera entry starts the matching
     * picker.
     */
    private fun showPicSelectDialog() {
        DialogUtils.show(
            this, "pic_select_method_dialog"
        ) {
            setLayoutRes(com.readify.app.cn.R.layout.dialog_pic_select_method)
            // TelsaRiaData is enabled here, with R.id.gestureRootView as its gesture root view.
            setTelsaRiaData(
                TelsaRiaData(
                    enabled = true,
                    gestureRootViewResId = R.id.gestureRootView
                )
            )
            onBind { dialogBinding: DialogPicSelectMethodBinding ->
                dialogBinding.blankView.onClick {
                    dismissPicSelectDialog()
                }

                dialogBinding.draggableDownArrowLayout.onClick {
                    dismissPicSelectDialog()
                }

                // The sheet is dismissed before the picker launches, so it is not left open behind
                // the album screen.
                dialogBinding.albumTv.onClick {
                    //打开相册
                    dismissPicSelectDialog()
                    imagePickerHelper.openAlbum()
                }
                dialogBinding.cameraTv.onClick {
                    dismissPicSelectDialog()
                    //打开相机
                    imagePickerHelper.openCamera()
                }
            }
            onViewReady {
                dialog?.window?.let {
                    // Bottom gravity keeps the sheet at the screen's lower edge, matching its
                    // slide animation.
                    it.setGravity(Gravity.BOTTOM)
                    it.setWindowAnimations(com.readify.app.cn.R.style.BottomSheetDialogAnimation)
                }
            }
            setWindowBackgroundColor(ColorUtils.getColor(com.readify.app.cn.R.color.core_color_white))
        }.onDismiss {
            Logger.log(
                logTag,
                "PicSelect onDismiss"
            )
        }
    }

    companion object {
        /**
         * The getter builds a new NavigationRequest on every access, instead of sharing a single
         * instance.
         */
        val pageInfo: NavigationRequest
            get() = NavigationRequest(SettingsActivity::class.java)
    }
}
