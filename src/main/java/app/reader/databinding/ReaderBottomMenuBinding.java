/*
 * Binds the reader's bottom menu layout. mapBindings fills a 20-slot array, and the constructor
 * passes eighteen id-marked views to VoiceBarBinding in that class's parameter order. It keeps
 * slot 0 (the root LinearLayout) and slot 1 (a RedDotView with no id entry) in private fields.
 * With no variables, invalidateAll sets the only dirty bit, and executeBindings uses it to bind
 * the avatar view's red dot to a fixed path key through RedDotBindingAdapter.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.R;

public class ReaderBottomMenuBinding extends VoiceBarBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    private final android.widget.LinearLayout mBottomMenuRoot;
    @NonNull
    private final com.solviria.mid.commonbiz.reddot.RedDotView mAvatarView;

    /**
     * Starts at -1 so every bit reads as dirty until the constructor's invalidateAll narrows the
     * flags to 0x1.
     */
    private long mDirtyFlags = -1L;

    static {
        // Ids start at 2 because slots 0 and 1 go to the root and the red dot view, neither of
        // which has an entry here.
        sViewsWithIds.put(R.id.iv_shadow, 2);
        sViewsWithIds.put(R.id.ll_seek_bar, 3);
        sViewsWithIds.put(R.id.prevChapterTv, 4);
        sViewsWithIds.put(R.id.currentDurationTv, 5);
        sViewsWithIds.put(R.id.seekbar, 6);
        sViewsWithIds.put(R.id.nextChapterTv, 7);
        sViewsWithIds.put(R.id.leftDurationTv, 8);
        sViewsWithIds.put(R.id.cl_menu, 9);
        sViewsWithIds.put(R.id.fl_play_pause, 10);
        sViewsWithIds.put(R.id.iv_play_pause, 11);
        sViewsWithIds.put(R.id.tts_loading, 12);
        sViewsWithIds.put(R.id.ll_voice, 13);
        sViewsWithIds.put(R.id.iv_country, 14);
        sViewsWithIds.put(R.id.iv_tts_previous, 15);
        sViewsWithIds.put(R.id.iv_tts_next, 16);
        sViewsWithIds.put(R.id.ll_speed, 17);
        sViewsWithIds.put(R.id.tv_speed, 18);
        sViewsWithIds.put(R.id.tv_label_speed, 19);
    }

    public ReaderBottomMenuBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 20 is slots 0 and 1 plus the eighteen ids numbered 2 to 19.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private ReaderBottomMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots reach the superclass out of order. For example, slot 9 (cl_menu) comes first and
        // is cast to FrameLayout, and slot 14 (iv_country) is cast to VoiceAvatar. A type that
        // doesn't match the inflated view throws ClassCastException here.
        super(bindingComponent, root, 0
                , (android.widget.FrameLayout) bindings[9]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
                , (android.widget.FrameLayout) bindings[10]
                , (com.solviria.app.reader.widget.voice.VoiceAvatar) bindings[14]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[11]
                , (android.view.View) bindings[2]
                , (android.widget.ImageView) bindings[16]
                , (android.widget.ImageView) bindings[15]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
                , (android.widget.LinearLayout) bindings[3]
                , (android.widget.LinearLayout) bindings[17]
                , (android.widget.FrameLayout) bindings[13]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatSeekBar) bindings[6]
                , (com.solviria.app.reader.widget.TtsLoading) bindings[12]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[19]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
        );
        this.mBottomMenuRoot = (android.widget.LinearLayout) bindings[0];
        this.mBottomMenuRoot.setTag(null);
        // Kept in this class because executeBindings binds its red dot; the superclass receives no
        // reference to this view.
        this.mAvatarView = (com.solviria.mid.commonbiz.reddot.RedDotView) bindings[1];
        this.mAvatarView.setTag(null);
        setRootTag(root);
        // Sets bit 0x1, so the first executeBindings pass binds the red dot.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Returns true for any id and stores nothing, so it never changes the dirty bit.
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {

            // The path key is a constant. The red dot is rebound only when bit 0x1 is set, and in
            // this class only invalidateAll sets that bit.
            com.solviria.mid.commonbiz.reddot.RedDotBindingAdapter.bindRedDot(this.mAvatarView, "reader/bottom_menu/avatar");
        }
    }
}
