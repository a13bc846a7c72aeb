/*
 * Abstract holder for one text view, chapterText, which a subclass passes into the protected
 * constructor after mapping the views. The component, root and observable-field count go to
 * ViewDataBinding unchanged.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class ChapterTitleBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final AppCompatTextView chapterText;

    protected ChapterTitleBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatTextView chapterText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.chapterText = chapterText;
    }
}
