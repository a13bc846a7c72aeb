/*
 * Walks the inflated menu tree once, collects 24 views by id into an array and copies each into a
 * final field for the code that shows the menu. The public constructor builds the array and the
 * private one casts each slot. There are no layout variables or observed fields, so every
 * overridden hook reports that there is nothing to set, watch or rebind.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/dialog_reader_more_menu: its views found by id. */
public class ReaderMoreMenuBinding extends ViewDataBinding {
    /**
     * Ids map to slots 1 to 24, one per field; slot 0 is reserved for the root, so the array has
     * 25 slots. A new view needs an entry here and a matching cast in the private constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.dividerBookmark, 1);
        sViewsWithIds.put(R.id.dividerSearch, 2);
        sViewsWithIds.put(R.id.emotionDivider, 3);
        sViewsWithIds.put(R.id.ivBookCover, 4);
        sViewsWithIds.put(R.id.ivBookmarkIcon, 5);
        sViewsWithIds.put(R.id.ivShare, 6);
        sViewsWithIds.put(R.id.ivTimerIcon, 7);
        sViewsWithIds.put(R.id.menu_bookmark, 8);
        sViewsWithIds.put(R.id.menu_delete, 9);
        sViewsWithIds.put(R.id.menu_emotion_enhancement, 10);
        sViewsWithIds.put(R.id.menuMoreItem, 11);
        sViewsWithIds.put(R.id.menu_notes, 12);
        sViewsWithIds.put(R.id.menu_rename, 13);
        sViewsWithIds.put(R.id.menu_search_content, 14);
        sViewsWithIds.put(R.id.menu_timer, 15);
        sViewsWithIds.put(R.id.switchEmotion, 16);
        sViewsWithIds.put(R.id.timerHint, 17);
        sViewsWithIds.put(R.id.tvAuthor, 18);
        sViewsWithIds.put(R.id.tvBadgeCount, 19);
        sViewsWithIds.put(R.id.tvBookTitle, 20);
        sViewsWithIds.put(R.id.tvBookmarkText, 21);
        sViewsWithIds.put(R.id.tvCoverTitle, 22);
        sViewsWithIds.put(R.id.tvTimerCountdown, 23);
        sViewsWithIds.put(R.id.tv_timer_label, 24);
    }

    /**
     * The first three fields are typed only as View, so just View methods are available on them
     * without a cast.
     */
    @NonNull
    public final View dividerBookmark;
    @NonNull
    public final View dividerSearch;
    @NonNull
    public final View emotionDivider;
    @NonNull
    public final AppCompatImageView ivBookCover;
    @NonNull
    public final AppCompatImageView ivBookmarkIcon;
    @NonNull
    public final AppCompatImageView ivShare;
    @NonNull
    public final AppCompatImageView ivTimerIcon;
    /**
     * Slots 8 to 15 are cast to LinearLayout; a view of another type at one of those ids makes the
     * cast throw ClassCastException.
     */
    @NonNull
    public final LinearLayout menuBookmark;
    @NonNull
    public final LinearLayout menuDelete;
    @NonNull
    public final LinearLayout menuEmotionEnhancement;
    @NonNull
    public final LinearLayout menuMoreItem;
    @NonNull
    public final LinearLayout menuNotes;
    @NonNull
    public final LinearLayout menuRename;
    @NonNull
    public final LinearLayout menuSearchContent;
    @NonNull
    public final LinearLayout menuTimer;
    /**
     * A framework android.widget.Switch, not SwitchCompat, so callers get only that class's
     * methods.
     */
    @NonNull
    public final Switch switchEmotion;
    @NonNull
    public final AppCompatTextView timerHint;
    @NonNull
    public final AppCompatTextView tvAuthor;
    @NonNull
    public final AppCompatTextView tvBadgeCount;
    @NonNull
    public final AppCompatTextView tvBookTitle;
    @NonNull
    public final AppCompatTextView tvBookmarkText;
    @NonNull
    public final AppCompatTextView tvCoverTitle;
    @NonNull
    public final AppCompatTextView tvTimerCountdown;
    @NonNull
    public final AppCompatTextView tvTimerLabel;

    /**
     * Walks root once with mapBindings for 25 slots, then delegates so all final fields are
     * assigned from one array.
     */
    public ReaderMoreMenuBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, null, sViewsWithIds));
    }

    private ReaderMoreMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 0: this binding observes no fields.
        super(bindingComponent, root, 0);
        dividerBookmark = (View) bindings[1];
        dividerSearch = (View) bindings[2];
        emotionDivider = (View) bindings[3];
        ivBookCover = (AppCompatImageView) bindings[4];
        ivBookmarkIcon = (AppCompatImageView) bindings[5];
        ivShare = (AppCompatImageView) bindings[6];
        ivTimerIcon = (AppCompatImageView) bindings[7];
        menuBookmark = (LinearLayout) bindings[8];
        menuDelete = (LinearLayout) bindings[9];
        menuEmotionEnhancement = (LinearLayout) bindings[10];
        menuMoreItem = (LinearLayout) bindings[11];
        menuNotes = (LinearLayout) bindings[12];
        menuRename = (LinearLayout) bindings[13];
        menuSearchContent = (LinearLayout) bindings[14];
        menuTimer = (LinearLayout) bindings[15];
        switchEmotion = (Switch) bindings[16];
        timerHint = (AppCompatTextView) bindings[17];
        tvAuthor = (AppCompatTextView) bindings[18];
        tvBadgeCount = (AppCompatTextView) bindings[19];
        tvBookTitle = (AppCompatTextView) bindings[20];
        tvBookmarkText = (AppCompatTextView) bindings[21];
        tvCoverTitle = (AppCompatTextView) bindings[22];
        tvTimerCountdown = (AppCompatTextView) bindings[23];
        tvTimerLabel = (AppCompatTextView) bindings[24];
        ((View) bindings[0]).setTag(null);
        // Slot 0, reserved for the root, has its tag cleared above; setRootTag then attaches this
        // binding to root.
        setRootTag(root);
    }

    /**
     * No layout variables exist, so every id is refused with false.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    /**
     * Nothing to mark dirty, so hasPendingBindings stays false.
     */
    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * With no observed fields there is no change to report, so no rebind is requested.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No expressions to evaluate; callers set all view state through the fields.
     */
    @Override
    protected void executeBindings() {
    }
}
