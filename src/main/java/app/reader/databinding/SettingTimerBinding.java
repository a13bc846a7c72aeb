/*
 * Finds 22 views by id in one walk of the inflated tree and keeps them as final fields. It also
 * tracks a dirty flag: the constructor marks the binding dirty and asks for a rebind,
 * executeBindings clears the flag, and hasPendingBindings reports it. There are no variables or
 * expressions, so a rebind changes no view and only moves the flag from 1 to 0.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import com.solviria.app.reader.widget.ScaleRuleView;

import com.solviria.app.core.R;

/** Views of the sleep timer dialog: the minute ruler, five preset buttons, the on/off switch and the countdown. */
public class SettingTimerBinding extends ViewDataBinding {

    /**
     * Maps each id to slots 1 to 22 in field order; slot 0 is reserved for the root.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.rl_content, 1);
        viewsWithIds.put(R.id.imgSlideClose, 2);
        viewsWithIds.put(R.id.switchTimer, 3);
        viewsWithIds.put(R.id.layoutCountdown, 4);
        viewsWithIds.put(R.id.tvCountdown, 5);
        viewsWithIds.put(R.id.layoutPreset, 6);
        viewsWithIds.put(R.id.llTimer10, 7);
        viewsWithIds.put(R.id.tvTimer10, 8);
        viewsWithIds.put(R.id.tvUnit10, 9);
        viewsWithIds.put(R.id.llTimer20, 10);
        viewsWithIds.put(R.id.tvTimer20, 11);
        viewsWithIds.put(R.id.tvUnit20, 12);
        viewsWithIds.put(R.id.llTimer30, 13);
        viewsWithIds.put(R.id.tvTimer30, 14);
        viewsWithIds.put(R.id.tvUnit30, 15);
        viewsWithIds.put(R.id.llTimer60, 16);
        viewsWithIds.put(R.id.tvTimer60, 17);
        viewsWithIds.put(R.id.tvUnit60, 18);
        viewsWithIds.put(R.id.llTimer90, 19);
        viewsWithIds.put(R.id.tvTimer90, 20);
        viewsWithIds.put(R.id.tvUnit90, 21);
        viewsWithIds.put(R.id.scaleRuleView, 22);
    }

    @NonNull
    public final LinearLayout rlContent;
    @NonNull
    public final ImageView imgSlideClose;
    @NonNull
    public final SwitchCompat switchTimer;
    @NonNull
    public final FrameLayout layoutCountdown;
    @NonNull
    public final TextView tvCountdown;
    @NonNull
    public final LinearLayout layoutPreset;
    /**
     * Each preset has a LinearLayout, a number text and a unit text in consecutive slots: 10 uses
     * 7 to 9, 20 uses 10 to 12, and so on until 90 uses 19 to 21.
     */
    @NonNull
    public final LinearLayout llTimer10;
    @NonNull
    public final AppCompatTextView tvTimer10;
    @NonNull
    public final AppCompatTextView tvUnit10;
    @NonNull
    public final LinearLayout llTimer20;
    @NonNull
    public final AppCompatTextView tvTimer20;
    @NonNull
    public final AppCompatTextView tvUnit20;
    @NonNull
    public final LinearLayout llTimer30;
    @NonNull
    public final AppCompatTextView tvTimer30;
    @NonNull
    public final AppCompatTextView tvUnit30;
    @NonNull
    public final LinearLayout llTimer60;
    @NonNull
    public final AppCompatTextView tvTimer60;
    @NonNull
    public final AppCompatTextView tvUnit60;
    @NonNull
    public final LinearLayout llTimer90;
    @NonNull
    public final AppCompatTextView tvTimer90;
    @NonNull
    public final AppCompatTextView tvUnit90;
    @NonNull
    public final ScaleRuleView scaleRuleView;

    /**
     * Starts at -1, every bit set, so it already reads as pending. The constructor's invalidateAll
     * then replaces it with 1.
     */
    private long mDirtyFlags = -1L;

    public SettingTimerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 slots: 22 mapped ids plus slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, null, viewsWithIds));
    }

    private SettingTimerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rlContent = (LinearLayout) bindings[1];
        this.imgSlideClose = (ImageView) bindings[2];
        this.switchTimer = (SwitchCompat) bindings[3];
        this.layoutCountdown = (FrameLayout) bindings[4];
        this.tvCountdown = (TextView) bindings[5];
        this.layoutPreset = (LinearLayout) bindings[6];
        this.llTimer10 = (LinearLayout) bindings[7];
        this.tvTimer10 = (AppCompatTextView) bindings[8];
        this.tvUnit10 = (AppCompatTextView) bindings[9];
        this.llTimer20 = (LinearLayout) bindings[10];
        this.tvTimer20 = (AppCompatTextView) bindings[11];
        this.tvUnit20 = (AppCompatTextView) bindings[12];
        this.llTimer30 = (LinearLayout) bindings[13];
        this.tvTimer30 = (AppCompatTextView) bindings[14];
        this.tvUnit30 = (AppCompatTextView) bindings[15];
        this.llTimer60 = (LinearLayout) bindings[16];
        this.tvTimer60 = (AppCompatTextView) bindings[17];
        this.tvUnit60 = (AppCompatTextView) bindings[18];
        this.llTimer90 = (LinearLayout) bindings[19];
        this.tvTimer90 = (AppCompatTextView) bindings[20];
        this.tvUnit90 = (AppCompatTextView) bindings[21];
        this.scaleRuleView = (ScaleRuleView) bindings[22];
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, so hasPendingBindings is true until that
        // pass calls executeBindings.
        invalidateAll();
    }


    /**
     * localFieldCount is 0, so there is never a field change to act on.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    /**
     * The layout declares no variables, so every id is refused.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return false;
    }

    @Override
    public void invalidateAll() {
        // The lock is shared with executeBindings and hasPendingBindings, so the flag stays
        // consistent whichever thread calls this.
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Called after the lock is released; it schedules a pass that ends in executeBindings
        // instead of running it at once.
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only clears the flag and touches no view. Trace: the constructor leaves 1, this sets
            // 0, so hasPendingBindings goes from true to false.
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero value counts as pending, including the initial -1.
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
}
