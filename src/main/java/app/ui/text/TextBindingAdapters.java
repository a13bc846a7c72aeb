package app.ui.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import dialog.TextValue;
import java.util.Map;
import java.util.WeakHashMap;

/** The generated bindings' text setters and edit-field watchers. */
public final class TextBindingAdapters {

    /** Told the field's text after each edit. */
    public interface AfterTextChanged {
        void afterTextChanged(Editable text);
    }

    /** The same callback under the name the login binding holds it by. */
    public interface TextListenerHolder {
        void afterTextChanged(Editable text);
    }

    private TextBindingAdapters() {
    }

    /** Sets the text only when it differs, so a bound edit field keeps its cursor. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old || (text == null && old.length() == 0)) return;
        if (text != null && text.toString().contentEquals(old)) return;
        view.setText(text);
    }

    public static void setText(TextView view, TextValue text) {
        setText(view, text == null ? null : text.resolve(view.getContext()));
    }

    public static void setTextWatcher(TextView view, Object before, Object on, AfterTextChanged after, Object attrChanged) {
        watch(view, after == null ? null : after::afterTextChanged);
    }

    public static void setTextWatcher(TextView view, Object before, Object on, TextListenerHolder after, Object attrChanged) {
        watch(view, after == null ? null : after::afterTextChanged);
    }

    private interface EditListener {
        void edited(Editable text);
    }

    private static final Map<TextView, TextWatcher> WATCHERS = new WeakHashMap<>();

    /** One watcher per field: a new one replaces the last. */
    private static void watch(TextView view, EditListener listener) {
        TextWatcher old = WATCHERS.remove(view);
        if (old != null) view.removeTextChangedListener(old);
        if (listener == null) return;
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.edited(s);
            }
        };
        view.addTextChangedListener(watcher);
        WATCHERS.put(view, watcher);
    }
}
