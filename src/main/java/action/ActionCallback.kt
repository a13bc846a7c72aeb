package action

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import app.titlebar.BaseActionBtn
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType

/** A text action of the title bar; subclasses say what a click does. */
abstract class ActionCallback(context: Context, @StringRes private val textRes: Int) : BaseActionBtn(context) {

    abstract fun onClick(v: View)

    override fun getType(): ActionBtnType = ActionBtnType.TEXT

    override fun bind(view: View) = bindView(view)

    override fun onBind(view: View) {
        (view as TextView).setText(textRes)
        view.setOnClickListener { onClick(it) }
    }
}
