/*
 * Contract for a title-bar action button that reports its ActionBtnType and binds itself to a
 * view.
 */
package app.titlebar;

import android.view.View;

import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType;

public interface ActionBtn {
    ActionBtnType getType();

    void bind(View view);
}
