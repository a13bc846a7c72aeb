package app.rn.translate

import android.view.MotionEvent
import androidx.fragment.app.FragmentManager
import callback.Action
import com.solviria.rn.host.page.RNSceneParams
import com.solviria.rn.host.widget.RNTranslateDialog
import translation.TranslateParams

/**
 * 翻译弹窗跨模块启动辅助
 *
 * 职责：
 * - 桥接 RN 模块对 app 侧 BottomSheet 的自定义点击处理回调
 */
object TranslateDialogLauncher {

    /**
     * 展示翻译弹窗
     *
     * @param manager FragmentManager
     * @param params 翻译弹窗 props（由 app 侧构造）
     * @param onSheetTopChanged BottomSheet top 变化回调
     * @param onOutsideSheetTouch BottomSheet 外部事件拦截（true=拦截）
     * @param onSheetSliding BottomSheet sliding 回调
     * @param onDialogDismissed 通知上层弹框生命周期状态的回调
     * @param onDialogStateChanged BottomSheet 状态变化回调，参数为 int 状态值
     */
    fun showTranslateDialog(
        manager: FragmentManager,
        params: TranslateParams,
        onSheetTopChanged: ((Int) -> Unit)?,
        onOutsideSheetTouch: ((MotionEvent) -> Boolean)?,
        onSheetSliding: Action<Unit>?,
        onDialogDismissed: Action<Unit>?,
        onDialogStateChanged: ((Int) -> Unit)?
    ) {
        // The RN scene "translation.modal" is rendered with params.props, as a sheet that is not
        // full screen, transparent or draggable.
        val dialog = RNTranslateDialog.newInstance(
            sceneParams = RNSceneParams(
                scene = "translation.modal",
                props = params.props,
                isFullScreen = false,
                isTransparent = false,
                isDraggable = false,
            )
        )
        // 通知上层 BottomSheet top 变化
        dialog.setOnSheetTopChanged(onSheetTopChanged)
        // 拦截 BottomSheet 外部事件，直接交给上层处理
        dialog.setOnOutsideSheetTouch(onOutsideSheetTouch)
        // BottomSheet sliding 监听反馈
        dialog.setOnSheetSliding(onSheetSliding)
        // 通知上层弹框生命周期状态
        dialog.setOnDialogDismissed(onDialogDismissed)
        // BottomSheet 状态变化时的回调
        dialog.setOnDialogStateChanged(onDialogStateChanged)
        // Null callbacks are passed through unchanged. All callbacks are set before show, so they
        // are in place when the dialog attaches. The tag "translate_bottom_sheet_dialog"
        // identifies it in the FragmentManager.
        dialog.show(manager, "translate_bottom_sheet_dialog")
    }
}
