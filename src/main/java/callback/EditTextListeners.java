package callback;

import android.text.Editable;
import app.ui.text.TextBindingAdapters;

/** The text watcher the generated bindings create per edit field: forwards the edited text with its source id. */
public class EditTextListeners implements TextBindingAdapters.AfterTextChanged, TextBindingAdapters.TextListenerHolder {

    /** The binding that handles its fields' edits; a binding implements the one its generator named. */
    public interface AgreementClickHandler {
        default void onEmailTextChanged(int sourceId, Editable text) {
        }

        default void _internalCallbackBeforeTextChanged(int sourceId, Editable text) {
        }
    }

    private final AgreementClickHandler handler;
    private final int sourceId;

    public EditTextListeners(AgreementClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public void afterTextChanged(Editable text) {
        handler.onEmailTextChanged(sourceId, text);
        handler._internalCallbackBeforeTextChanged(sourceId, text);
    }
}
