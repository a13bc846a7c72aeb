/*
 * Builds a frameless VipDialog from the clone-method layout, wires its views, and shows it through
 * the host's fragment manager. showCloneMethodSelectDialog creates the dialog, and the bindContent
 * callback hands the binding to bindCloneMethodSelect. There the close button and two cards are
 * wired. Each card starts ValneTroService with a copy of the caller's params whose flowEntry is
 * VoiceSampleRecord or MediaFileUpload, then dismisses the dialog. The caller's onDismiss runs
 * from the dialog's dismiss listener.
 */
package valnetro.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import eventbus.EventBus
import logging.Logger
import app.service.ServiceLocator
import app.valnetro.analytics.ValneTroAnalytics
import valnetro.ValneTroService
import com.solviria.app.core.R
import com.solviria.app.core.extensions.setOnSafeClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.R as ValneTroR
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.VoiceActionStep
import com.solviria.feature.valnetro.impl.databinding.DialogCloneMethodSelectBinding

/**
 * Returns true only when the receiver is an AppCompatActivity or a Fragment and tryShow succeeds.
 * Any other LifecycleOwner gets false and nothing is shown.
 */
fun LifecycleOwner.showCloneMethodSelectDialog(
  context: Context,    params: ValneTroParams,    onDismiss: (() -> Unit)?,  ): Boolean {
  val dialog: VipDialog = VipDialog.create().apply {
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IOSAlertDialog)
    setContentLayout(ValneTroR.layout.dialog_clone_method_select)
  }

  Logger.debug("CloneMethodSelectDialog", "showCloneMethodSelectDialog:params=$params")
  dialog.bindContent<DialogCloneMethodSelectBinding> { bind ->
    bindCloneMethodSelect(dialog, context, params, bind)
  }.onDismissListener {
    Logger.debug(dialog.tag.orEmpty(), "onDismiss")
    onDismiss?.invoke()
  }

  // Activities use supportFragmentManager and fragments use childFragmentManager, both with the
  // same tag.
  val result = when (this) {
    is AppCompatActivity -> {
      dialog.tryShow(supportFragmentManager, "dialog_id_clone_method_select")
    }

    is Fragment -> {
      dialog.tryShow(childFragmentManager, "dialog_id_clone_method_select")
    }

    else -> false
  }
  if (!result) {
    Logger.error("CloneMethodSelectDialog", "showCloneMethodSelectDialog failed: host=${this::class.java.simpleName}")
  }
  return result
}

private fun bindCloneMethodSelect(
  dialog: VipDialog,
  context: Context,
  params: ValneTroParams,
  content: DialogCloneMethodSelectBinding
) {
  content.apply {
    // Closing tracks the quit event at the SELECT_FILE_OR_RECORD step before it dismisses.
    closeLayout.setOnSafeClickListener { view ->
      EventBus[ValneTroAnalytics::class.java].trackQuitClone(VoiceActionStep.SELECT_FILE_OR_RECORD)
      dialog.dismiss()
    }
    // params.copy keeps every other field the caller passed and changes only the flow entry.
    recordMethodCardView.setOnSafeClickListener { view ->
      ServiceLocator.instance.get(ValneTroService::class.java).start(
        context = context,
        params = params.copy(flowEntry = ValneTroFlowEntry.VoiceSampleRecord)
      )
      dialog.dismiss()
    }
    // The file option calls trackChooseFile first and then starts the service with the upload
    // entry.
    mediaFileMethodCardView.setOnSafeClickListener { view ->
      EventBus[ValneTroAnalytics::class.java].trackChooseFile()
      ServiceLocator.instance.get(ValneTroService::class.java).start(
        context = context,
        params = params.copy(flowEntry = ValneTroFlowEntry.MediaFileUpload)
      )
      dialog.dismiss()
    }
    // Lets the user leave by tapping outside without picking either card.
    dialog.setCanceledOnTouchOutside(true)
  }
}
