/*
 * Looks up the navigation views under a given root with findViewById, without data binding, and
 * keeps them as final fields. Callers get an instance only through bind. The lookups run once, so
 * views added or replaced under root later are not seen.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.readify.app.cn.R;
import com.solviria.app.reader.page.ReaderSearchBar;

/** The reader_search_navigation layout's views: moving between search results while reading. */
public final class ReaderSearchNavigationBinding {
    @NonNull public final View root;
    @NonNull public final ReaderSearchBar searchBar;
    @NonNull public final FrameLayout dialogBackground;
    @NonNull public final View searchPreProgress;
    @NonNull public final AppCompatImageView backIcon;
    @NonNull public final AppCompatTextView backText;
    @NonNull public final View searchPreResult;
    @NonNull public final AppCompatImageView previousResultIcon;
    @NonNull public final AppCompatTextView previousResultText;
    @NonNull public final View searchStayHere;
    @NonNull public final AppCompatImageView stayIcon;
    @NonNull public final AppCompatTextView stayText;
    @NonNull public final View searchNextResult;
    @NonNull public final AppCompatImageView nextResultIcon;
    @NonNull public final AppCompatTextView nextResultText;
    @NonNull public final View searchContinue;
    @NonNull public final AppCompatImageView continueIcon;
    @NonNull public final AppCompatTextView continueText;

    /**
     * findViewById searches root and its descendants and returns null when an id is absent. The
     * generic result is cast to each field's type, so a view of another type throws
     * ClassCastException here.
     */
    private ReaderSearchNavigationBinding(@NonNull View root) {
        this.root = root;
        searchBar = root.findViewById(R.id.search_bar);
        // root must be a FrameLayout, or this cast throws ClassCastException.
        dialogBackground = (FrameLayout) root; // the root: an include's id replaces its own
        searchPreProgress = root.findViewById(R.id.search_pre_progress);
        backIcon = root.findViewById(R.id.back_icon);
        backText = root.findViewById(R.id.back_text);
        searchPreResult = root.findViewById(R.id.search_pre_result);
        previousResultIcon = root.findViewById(R.id.previous_result_icon);
        previousResultText = root.findViewById(R.id.previous_result_text);
        searchStayHere = root.findViewById(R.id.search_stay_here);
        stayIcon = root.findViewById(R.id.stay_icon);
        stayText = root.findViewById(R.id.stay_text);
        searchNextResult = root.findViewById(R.id.search_next_result);
        nextResultIcon = root.findViewById(R.id.next_result_icon);
        nextResultText = root.findViewById(R.id.next_result_text);
        searchContinue = root.findViewById(R.id.search_continue);
        continueIcon = root.findViewById(R.id.continue_icon);
        continueText = root.findViewById(R.id.continue_text);
    }

    @NonNull
    public static ReaderSearchNavigationBinding bind(@NonNull View root) {
        return new ReaderSearchNavigationBinding(root);
    }
}
