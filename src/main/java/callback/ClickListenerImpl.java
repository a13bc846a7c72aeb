package callback;

import android.view.View;

/** The click listener the generated bindings create per bound view: forwards the click with its source id. */
public class ClickListenerImpl implements View.OnClickListener {

    /** The binding that handles its views' clicks; a binding implements the one its generator named. */
    public interface ClickHandler {
        default void onClick(int sourceId, View view) {
        }

        default void _internalCallbackOnClick(int sourceId, View view) {
        }
    }

    private final ClickHandler handler;
    private final int sourceId;

    public ClickListenerImpl(ClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        handler.onClick(sourceId, view);
        handler._internalCallbackOnClick(sourceId, view);
    }
}
