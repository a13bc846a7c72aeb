/*
 * Finds the spacing page's twenty-two views by id and exposes them as final fields. Each of five
 * settings gets a label, a SeekBar and a value text, alongside back, title and reset controls and
 * two container layouts. inflate creates fragment_spacing_setting and returns its binding, or the
 * public constructor binds an existing root. Both paths rely on mapBindings filling a 23-slot
 * array from a static id table. No variables are bound, so each rebind only clears a dirty flag.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.solviria.app.core.R;

/** Views of the spacing settings page: a slider and value label for line, paragraph, character and word spacing and the page margin. */
public class FragmentSpacingSettingBinding extends ViewDataBinding {

    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        // Each setting takes three consecutive slots, in the order label, SeekBar, value text:
        // line spacing 7 to 9, paragraph 10 to 12, character 14 to 16, word 17 to 19 and margin 20
        // to 22.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.contentLayout, 1);
        viewsWithIds.put(R.id.backButton, 2);
        viewsWithIds.put(R.id.backIcon, 3);
        viewsWithIds.put(R.id.titleText, 4);
        viewsWithIds.put(R.id.resetButton, 5);
        viewsWithIds.put(R.id.spacingOptionsLayout, 6);
        viewsWithIds.put(R.id.lineSpacingLabel, 7);
        viewsWithIds.put(R.id.lineSpacingSeekBar, 8);
        viewsWithIds.put(R.id.lineSpacingText, 9);
        viewsWithIds.put(R.id.paragraphSpacingLabel, 10);
        viewsWithIds.put(R.id.paragraphSpacingSeekBar, 11);
        viewsWithIds.put(R.id.paragraphSpacingText, 12);
        // Slot 13 is a layout rather than a setting, so the character spacing triplet starts at
        // 14.
        viewsWithIds.put(R.id.characterWordSpacingLayout, 13);
        viewsWithIds.put(R.id.characterSpacingLabel, 14);
        viewsWithIds.put(R.id.characterSpacingSeekBar, 15);
        viewsWithIds.put(R.id.characterSpacingText, 16);
        viewsWithIds.put(R.id.wordSpacingLabel, 17);
        viewsWithIds.put(R.id.wordSpacingSeekBar, 18);
        viewsWithIds.put(R.id.wordSpacingText, 19);
        viewsWithIds.put(R.id.marginLabel, 20);
        viewsWithIds.put(R.id.marginSeekBar, 21);
        viewsWithIds.put(R.id.marginText, 22);
    }

    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final FrameLayout backButton;
    @NonNull
    public final ImageView backIcon;
    @NonNull
    public final TextView titleText;
    /**
     * resetButton is an ImageView, not a Button subclass.
     */
    @NonNull
    public final ImageView resetButton;
    @NonNull
    public final LinearLayout spacingOptionsLayout;
    @NonNull
    public final TextView lineSpacingLabel;
    @NonNull
    public final SeekBar lineSpacingSeekBar;
    @NonNull
    public final TextView lineSpacingText;
    @NonNull
    public final TextView paragraphSpacingLabel;
    @NonNull
    public final SeekBar paragraphSpacingSeekBar;
    @NonNull
    public final TextView paragraphSpacingText;
    @NonNull
    public final LinearLayout characterWordSpacingLayout;
    @NonNull
    public final TextView characterSpacingLabel;
    @NonNull
    public final SeekBar characterSpacingSeekBar;
    @NonNull
    public final TextView characterSpacingText;
    @NonNull
    public final TextView wordSpacingLabel;
    @NonNull
    public final SeekBar wordSpacingSeekBar;
    @NonNull
    public final TextView wordSpacingText;
    @NonNull
    public final TextView marginLabel;
    @NonNull
    public final SeekBar marginSeekBar;
    @NonNull
    public final TextView marginText;

    /**
     * -1, so hasPendingBindings is true until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentSpacingSettingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 is slot 0 plus the ids mapped to 1 through 22; the highest index in the table must
        // stay below this size.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, null, viewsWithIds));
    }

    private FragmentSpacingSettingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // No fields are observed, so the count is 0.
        super(bindingComponent, root, 0);
        // Each cast must match the widget class of the view in that slot, or a ClassCastException
        // is thrown here. For example, slot 5 must hold an ImageView for resetButton and slot 8 a
        // SeekBar.
        this.contentLayout = (LinearLayout) bindings[1];
        this.backButton = (FrameLayout) bindings[2];
        this.backIcon = (ImageView) bindings[3];
        this.titleText = (TextView) bindings[4];
        this.resetButton = (ImageView) bindings[5];
        this.spacingOptionsLayout = (LinearLayout) bindings[6];
        this.lineSpacingLabel = (TextView) bindings[7];
        this.lineSpacingSeekBar = (SeekBar) bindings[8];
        this.lineSpacingText = (TextView) bindings[9];
        this.paragraphSpacingLabel = (TextView) bindings[10];
        this.paragraphSpacingSeekBar = (SeekBar) bindings[11];
        this.paragraphSpacingText = (TextView) bindings[12];
        this.characterWordSpacingLayout = (LinearLayout) bindings[13];
        this.characterSpacingLabel = (TextView) bindings[14];
        this.characterSpacingSeekBar = (SeekBar) bindings[15];
        this.characterSpacingText = (TextView) bindings[16];
        this.wordSpacingLabel = (TextView) bindings[17];
        this.wordSpacingSeekBar = (SeekBar) bindings[18];
        this.wordSpacingText = (TextView) bindings[19];
        this.marginLabel = (TextView) bindings[20];
        this.marginSeekBar = (SeekBar) bindings[21];
        this.marginText = (TextView) bindings[22];
        // Stores the binding on the root, then invalidateAll asks for the first rebind.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static FragmentSpacingSettingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Inflates with no binding component. The return type is inferred, so the binding made for
        // this layout must be this class. attachToRoot behaves as it does for LayoutInflater.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_spacing_setting, root, attachToRoot, null);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // No observables are tracked, so no field change ever triggers a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        // False for every id, because this binding has no variables.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set under the binding's lock, so hasPendingBindings on another thread sees the
            // change.
            mDirtyFlags = 1;
        }
        // Schedules a rebind instead of running executeBindings at once.
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag is the whole rebind, since no view value depends on a variable.
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first run, and again between each invalidateAll and
            // the next executeBindings.
            return mDirtyFlags != 0;
        }
    }
}
