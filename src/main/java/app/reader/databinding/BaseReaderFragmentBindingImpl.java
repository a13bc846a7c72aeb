/*
 * Turns the inflated reader layout into typed view fields. A static table gives each view id a
 * slot from 1 to 94. mapBindings walks the view tree and stores each view it finds in that slot of
 * a 95-entry array, and the root sits in slot 0. The private constructor casts each slot into its
 * field: slots 1 to 42 go to the superclass constructor and the rest are assigned here. The only
 * variable accepted is a ReaderViewModel, and it is only stored: no expression is evaluated and no
 * observable is watched, so invalidation, pending checks and execution do nothing.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.fragment.app.FragmentContainerView;

import com.readify.app.cn.R;
import com.solviria.app.reader.page.ReaderViewModel;
import com.solviria.app.reader.widget.CountdownToast;
import com.solviria.app.reader.widget.JumpBackToast;
import com.solviria.app.reader.widget.ProgressionToast;
import com.solviria.app.reader.widget.ReaderBookUploadBar;
import com.solviria.app.reader.widget.ReaderBottomContainer;
import com.solviria.app.reader.widget.ReaderPullContentHostLayout;
import com.solviria.app.reader.widget.ReaderTopContainer;
import com.solviria.app.reader.widget.ReaderTopMenu;
import com.solviria.app.reader.widget.TtsBottomMenu;
import com.solviria.app.reader.widget.TtsNavigatorView;

/** The base_reader_fragment layout's binding: its views found by id; the view model kept. */
public class BaseReaderFragmentBindingImpl extends BaseReaderFragmentBinding {

    /**
     * Id-to-slot table shared by every instance; the static block below builds it once, and in
     * this class only mapBindings in the public constructor reads it.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        // Each put pairs a view id with the array slot its view lands in. The slot number must
        // match the index the constructor casts, and the cast type must match the view's class in
        // the layout. Otherwise construction fails with a ClassCastException, or a field points at
        // the wrong view.
        viewsWithIds = new SparseIntArray();
        // Slot 0 has no id entry; the constructor reads it as the root container.
        viewsWithIds.put(R.id.frame_container, 1);
        // For example, top_layout goes to slot 2, which the constructor casts to LinearLayout and
        // passes as the superclass's second view argument.
        viewsWithIds.put(R.id.top_layout, 2);
        viewsWithIds.put(R.id.bottom_layout, 3);
        viewsWithIds.put(R.id.book_upload_bar, 4);
        viewsWithIds.put(R.id.overlay_frame, 5);
        viewsWithIds.put(R.id.toast_frame, 6);
        viewsWithIds.put(R.id.action_layout, 7);
        viewsWithIds.put(R.id.left_panel, 8);
        viewsWithIds.put(R.id.right_panel, 9);
        viewsWithIds.put(R.id.bottom_container, 10);
        viewsWithIds.put(R.id.countdown_toast, 11);
        viewsWithIds.put(R.id.center_layout, 12);
        viewsWithIds.put(R.id.fragment_content_container, 13);
        viewsWithIds.put(R.id.back_icon, 14);
        viewsWithIds.put(R.id.settings_icon, 15);
        viewsWithIds.put(R.id.menu_icon, 16);
        viewsWithIds.put(R.id.more_icon, 17);
        viewsWithIds.put(R.id.share_icon, 18);
        viewsWithIds.put(R.id.search_icon, 19);
        viewsWithIds.put(R.id.bookmark_icon, 20);
        viewsWithIds.put(R.id.catalog_icon, 21);
        viewsWithIds.put(R.id.jump_back_toast, 22);
        viewsWithIds.put(R.id.left_menu_layout, 23);
        viewsWithIds.put(R.id.right_menu_layout, 24);
        viewsWithIds.put(R.id.bottom_menu_layout, 25);
        viewsWithIds.put(R.id.content_layout, 26);
        viewsWithIds.put(R.id.progression_toast, 27);
        viewsWithIds.put(R.id.content_pull_container, 28);
        viewsWithIds.put(R.id.top_menu, 29);
        viewsWithIds.put(R.id.close_icon, 30);
        viewsWithIds.put(R.id.top_container_layout, 31);
        viewsWithIds.put(R.id.title_text, 32);
        viewsWithIds.put(R.id.subtitle_text, 33);
        viewsWithIds.put(R.id.top_container, 34);
        viewsWithIds.put(R.id.tts_bottom_menu, 35);
        viewsWithIds.put(R.id.tts_navigator_view, 36);
        viewsWithIds.put(R.id.chapter_text, 37);
        viewsWithIds.put(R.id.progress_text, 38);
        viewsWithIds.put(R.id.time_text, 39);
        viewsWithIds.put(R.id.battery_text, 40);
        viewsWithIds.put(R.id.divider_view, 41);
        viewsWithIds.put(R.id.mask_view, 42);
        // Slots from 43 up are not superclass constructor arguments; the constructor assigns each
        // to a field directly.
        viewsWithIds.put(R.id.action_button, 43);
        viewsWithIds.put(R.id.action_container, 44);
        viewsWithIds.put(R.id.ai_progress_layout, 45);
        viewsWithIds.put(R.id.bookmark_pull_arrow, 46);
        viewsWithIds.put(R.id.bookmark_pull_container, 47);
        viewsWithIds.put(R.id.bookmark_pull_hint, 48);
        viewsWithIds.put(R.id.bookmark_pull_hint_layout, 49);
        viewsWithIds.put(R.id.bookmark_pull_icon_layout, 50);
        viewsWithIds.put(R.id.bookmark_pull_layout, 51);
        viewsWithIds.put(R.id.bookmark_view, 52);
        viewsWithIds.put(R.id.bottom_bar, 53);
        viewsWithIds.put(R.id.divider_bottom, 54);
        viewsWithIds.put(R.id.divider_top, 55);
        viewsWithIds.put(R.id.error_bar, 56);
        viewsWithIds.put(R.id.font_icon, 57);
        viewsWithIds.put(R.id.header_layout, 58);
        viewsWithIds.put(R.id.iv_ai_conversation, 59);
        viewsWithIds.put(R.id.iv_ai_progress, 60);
        viewsWithIds.put(R.id.iv_bookmark_corner, 61);
        viewsWithIds.put(R.id.iv_bookmark_pull_arrow, 62);
        viewsWithIds.put(R.id.iv_bookmark_pull_indicator, 63);
        viewsWithIds.put(R.id.iv_bookmark_side, 64);
        viewsWithIds.put(R.id.iv_pdf_convert, 65);
        viewsWithIds.put(R.id.link_title_view, 66);
        viewsWithIds.put(R.id.menu_panel, 67);
        viewsWithIds.put(R.id.page_toast, 68);
        viewsWithIds.put(R.id.play_here_view, 69);
        viewsWithIds.put(R.id.pull_state_icon, 70);
        viewsWithIds.put(R.id.pull_state_text, 71);
        viewsWithIds.put(R.id.reader_container, 72);
        viewsWithIds.put(R.id.reader_content_layout, 73);
        viewsWithIds.put(R.id.reader_gesture_layout, 74);
        viewsWithIds.put(R.id.search_count_toast, 75);
        viewsWithIds.put(R.id.top_bar, 76);
        viewsWithIds.put(R.id.top_bar_layout, 77);
        viewsWithIds.put(R.id.tts_navigator_layout, 78);
        viewsWithIds.put(R.id.tts_overlay, 79);
        viewsWithIds.put(R.id.tts_status_text, 80);
        viewsWithIds.put(R.id.tv_ai_progress, 81);
        viewsWithIds.put(R.id.tv_bookmark_pull_tip, 82);
        viewsWithIds.put(R.id.v_bookmark_pull_mask, 83);
        viewsWithIds.put(R.id.view_pull_space_end, 84);
        viewsWithIds.put(R.id.view_pull_space_start, 85);
        viewsWithIds.put(R.id.page_render_layout, 86);
        viewsWithIds.put(R.id.page_header_layout, 87);
        viewsWithIds.put(R.id.tv_header, 88);
        viewsWithIds.put(R.id.page_content, 89);
        viewsWithIds.put(R.id.page_footer_layout, 90);
        viewsWithIds.put(R.id.page_footer_text_view, 91);
        viewsWithIds.put(R.id.tv_footer, 92);
        viewsWithIds.put(R.id.tv_page_num, 93);
        // 94 is the highest slot, so the array holds 95 entries. A new view needs the next free
        // slot here, a bigger array size and a matching cast in the constructor.
        viewsWithIds.put(R.id.search_navigation, 94);
    }

    /**
     * Entry point after inflation: maps the tree once, then hands the filled array to the private
     * constructor.
     */
    public BaseReaderFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 95 is the array size, covering slots 0 to 94. The null means no included layouts get
        // their own slots. An id missing from the inflated tree leaves its slot null, and the
        // matching field then holds null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 95, null, viewsWithIds));
    }

    private BaseReaderFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
                                       @NonNull Object[] bindings) {
        // The 0 is the number of observable local fields, so nothing is watched. After it come
        // slots 1 to 13, then a null for the next view parameter, then slots 14 to 42 in order.
        super(bindingComponent, root, 0,
                (FrameLayout) bindings[1],
                (LinearLayout) bindings[2],
                (LinearLayout) bindings[3],
                (ReaderBookUploadBar) bindings[4],
                (FrameLayout) bindings[5],
                (FrameLayout) bindings[6],
                (LinearLayout) bindings[7],
                (FrameLayout) bindings[8],
                (FrameLayout) bindings[9],
                (ReaderBottomContainer) bindings[10],
                (CountdownToast) bindings[11],
                (LinearLayout) bindings[12],
                (FragmentContainerView) bindings[13],
                null,
                (AppCompatImageView) bindings[14],
                (AppCompatImageView) bindings[15],
                (AppCompatImageView) bindings[16],
                (AppCompatImageView) bindings[17],
                (AppCompatImageView) bindings[18],
                (AppCompatImageView) bindings[19],
                (AppCompatImageView) bindings[20],
                (AppCompatImageView) bindings[21],
                (JumpBackToast) bindings[22],
                (LinearLayout) bindings[23],
                (LinearLayout) bindings[24],
                (LinearLayout) bindings[25],
                (ConstraintLayout) bindings[26],
                (ProgressionToast) bindings[27],
                (ReaderPullContentHostLayout) bindings[28],
                (ReaderTopMenu) bindings[29],
                (AppCompatImageView) bindings[30],
                (ConstraintLayout) bindings[31],
                (AppCompatTextView) bindings[32],
                (AppCompatTextView) bindings[33],
                (ReaderTopContainer) bindings[34],
                (TtsBottomMenu) bindings[35],
                (TtsNavigatorView) bindings[36],
                (AppCompatTextView) bindings[37],
                (AppCompatTextView) bindings[38],
                (AppCompatTextView) bindings[39],
                (AppCompatTextView) bindings[40],
                (View) bindings[41],
                (View) bindings[42]);
        // Slot 0, the root itself, cast to FrameLayout.
        this.rootContainer = (FrameLayout) bindings[0];
        this.actionButton = (AppCompatImageView) bindings[43];
        this.actionContainer = (FrameLayout) bindings[44];
        this.aiProgressLayout = (FrameLayout) bindings[45];
        this.bookmarkPullArrow = (AppCompatImageView) bindings[46];
        this.bookmarkPullContainer = (FrameLayout) bindings[47];
        this.bookmarkPullHint = (FrameLayout) bindings[48];
        this.bookmarkPullHintLayout = (FrameLayout) bindings[49];
        this.bookmarkPullIconLayout = (FrameLayout) bindings[50];
        this.bookmarkPullLayout = (FrameLayout) bindings[51];
        this.bookmarkView = (AppCompatImageView) bindings[52];
        this.bottomBar = (FrameLayout) bindings[53];
        this.dividerBottom = (View) bindings[54];
        this.dividerTop = (View) bindings[55];
        this.errorBar = (FrameLayout) bindings[56];
        this.fontIcon = (AppCompatImageView) bindings[57];
        this.headerLayout = (FrameLayout) bindings[58];
        this.ivAiConversation = (AppCompatImageView) bindings[59];
        this.ivAiProgress = (AppCompatImageView) bindings[60];
        this.ivBookmarkCorner = (AppCompatImageView) bindings[61];
        this.ivBookmarkPullArrow = (AppCompatImageView) bindings[62];
        this.ivBookmarkPullIndicator = (AppCompatImageView) bindings[63];
        this.ivBookmarkSide = (AppCompatImageView) bindings[64];
        this.ivPdfConvert = (AppCompatImageView) bindings[65];
        this.linkTitleView = (AppCompatTextView) bindings[66];
        this.menuPanel = (FrameLayout) bindings[67];
        this.pageToast = (AppCompatTextView) bindings[68];
        this.playHereView = (AppCompatTextView) bindings[69];
        this.pullStateIcon = (AppCompatImageView) bindings[70];
        this.pullStateText = (AppCompatTextView) bindings[71];
        this.readerContainer = (FrameLayout) bindings[72];
        this.readerContentLayout = (FrameLayout) bindings[73];
        // Slot 74 is cast to the same class as slot 28, which goes to the superclass constructor.
        this.readerGestureLayout = (ReaderPullContentHostLayout) bindings[74];
        this.searchCountToast = (AppCompatTextView) bindings[75];
        this.topBar = (FrameLayout) bindings[76];
        this.topBarLayout = (FrameLayout) bindings[77];
        this.ttsNavigatorLayout = (TtsNavigatorView) bindings[78];
        this.ttsOverlay = (View) bindings[79];
        this.ttsStatusText = (AppCompatTextView) bindings[80];
        this.tvAiProgress = (AppCompatTextView) bindings[81];
        this.tvBookmarkPullTip = (AppCompatTextView) bindings[82];
        this.vBookmarkPullMask = (View) bindings[83];
        this.viewPullSpaceEnd = (View) bindings[84];
        this.viewPullSpaceStart = (View) bindings[85];
        this.pageRenderLayout = (FrameLayout) bindings[86];
        this.pageHeaderLayout = (FrameLayout) bindings[87];
        this.tvHeader = (AppCompatTextView) bindings[88];
        this.pageContent = (FrameLayout) bindings[89];
        this.pageFooterLayout = (FrameLayout) bindings[90];
        this.pageFooterTextView = (AppCompatTextView) bindings[91];
        this.tvFooter = (AppCompatTextView) bindings[92];
        this.tvPageNum = (AppCompatTextView) bindings[93];
        // Slot 94, the search_navigation view, is not kept as a view.
        // ReaderSearchNavigationBinding.bind wraps it in its own binding, and that binding is
        // stored.
        this.uploadStateBinding = ReaderSearchNavigationBinding.bind((View) bindings[94]);
        // Gives inherited view fields second names: ttsPanel and ttsControlView point at the same
        // object as ttsBottomMenu, and countdownView at countdownToast. No new views are made.
        this.ttsPanel = ttsBottomMenu;
        this.ttsControlView = ttsBottomMenu;
        this.countdownView = countdownToast;
        // Tags the root with this binding, so the data binding library can find the binding again
        // from the view.
        setRootTag(root);
        // Calls the override below, which does nothing here.
        invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable ReaderViewModel vm) {
        // Only stored; since executeBindings is empty, setting a view model changes no view.
        this.viewModel = vm;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Matches on the value's type, not on variableId: any ReaderViewModel is taken under any
        // id. Anything else, null included, returns false, which tells the caller the value was
        // not used.
        if (variable instanceof ReaderViewModel) {
            setViewModel((ReaderViewModel) variable);
            return true;
        }
        return false;
    }

    /**
     * Empty, so no rebinding is requested.
     */
    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, since nothing is ever marked pending.
        return false;
    }

    /**
     * Evaluates nothing, so executePendingBindings on this binding changes no view.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // No local fields are registered, so no observable reports changes here; returning false
        // asks for no rebind.
        return false;
    }
}
