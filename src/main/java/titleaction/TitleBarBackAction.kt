/*
 * A title-bar icon button: onBind puts the icon into the bound view and routes its clicks to the
 * subclass's onClick.
 */
package titleaction

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.titlebar.BaseActionBtn
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType

/** An icon action of the title bar; subclasses say what a click does. */
abstract class TitleBarBackAction(context: Context, @DrawableRes private val resId: Int) : BaseActionBtn(context) {

    abstract fun onClick(view: View)

    override fun getType(): ActionBtnType = ActionBtnType.ICON

    override fun bind(view: View) = bindView(view)

    /**
     * The cast means the bound view must be an ImageView, or a ClassCastException is thrown.
     */
    override fun onBind(view: View) {
        (view as ImageView).setImageResource(resId)
        view.setOnClickListener { onClick(it) }
    }
}
