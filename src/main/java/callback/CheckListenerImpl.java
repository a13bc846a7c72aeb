package callback;

import android.view.View;

/** The long-press listener of a selectable row: forwards the press with its source id. */
public class CheckListenerImpl implements View.OnLongClickListener {

    public interface CheckHandler {
        boolean onLongClick(int sourceId, View view);
    }

    private final CheckHandler handler;
    private final int sourceId;

    public CheckListenerImpl(CheckHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public boolean onLongClick(View view) {
        return handler.onLongClick(sourceId, view);
    }
}
