package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.app.reader.R;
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

/**
 * Abstract holder for the views of the base_reader_fragment layout. Every view field is final and
 * is set once by the constructor. If the layout drops or retypes a view, change the field, the
 * constructor parameter and every subclass call together.
 */
public abstract class BaseReaderFragmentBinding extends ViewDataBinding {
    /**
     * Written only by the subclass through setViewModel, and null until then, so code reading it
     * must handle null.
     */
    @Nullable
    protected ReaderViewModel viewModel;
    public final FrameLayout frameContainer;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final ReaderBookUploadBar bookUploadBar;
    public final FrameLayout overlayFrame;
    public final FrameLayout toastFrame;
    public final LinearLayout actionLayout;
    public final FrameLayout leftPanel;
    public final FrameLayout rightPanel;
    public final ReaderBottomContainer bottomContainer;
    public final CountdownToast countdownToast;
    public final LinearLayout centerLayout;
    public final FragmentContainerView fragmentContainer;
    public final ReaderIncludedBinding includeLayout;
    public final AppCompatImageView backIcon;
    public final AppCompatImageView settingsIcon;
    public final AppCompatImageView menuIcon;
    public final AppCompatImageView moreIcon;
    public final AppCompatImageView shareIcon;
    public final AppCompatImageView searchIcon;
    public final AppCompatImageView bookmarkIcon;
    public final AppCompatImageView catalogIcon;
    public final JumpBackToast jumpBackToast;
    public final LinearLayout leftMenuLayout;
    public final LinearLayout rightMenuLayout;
    public final LinearLayout bottomMenuLayout;
    public final ConstraintLayout contentLayout;
    public final ProgressionToast progressionToast;
    public final ReaderPullContentHostLayout contentPullContainer;
    public final ReaderTopMenu topMenu;
    public final AppCompatImageView closeIcon;
    public final ConstraintLayout topContainerLayout;
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;
    public final ReaderTopContainer topContainer;
    public final TtsBottomMenu ttsBottomMenu;
    public final TtsNavigatorView ttsNavigatorView;
    public final AppCompatTextView chapterText;
    public final AppCompatTextView progressText;
    public final AppCompatTextView timeText;
    public final AppCompatTextView batteryText;
    public final View dividerView;
    public final View maskView;

    /**
     * Receives views that the concrete binding has already located. _localFieldCount goes to
     * ViewDataBinding unchanged and sizes its table of observed fields. It must equal the number
     * of local field ids the subclass registers.
     */
    protected BaseReaderFragmentBinding(
            Object _bindingComponent,
            View _root,
            int _localFieldCount,
            FrameLayout frameContainer,
            LinearLayout topLayout,
            LinearLayout bottomLayout,
            ReaderBookUploadBar bookUploadBar,
            FrameLayout overlayFrame,
            FrameLayout toastFrame,
            LinearLayout actionLayout,
            FrameLayout leftPanel,
            FrameLayout rightPanel,
            ReaderBottomContainer bottomContainer,
            CountdownToast countdownToast,
            LinearLayout centerLayout,
            FragmentContainerView fragmentContainer,
            ReaderIncludedBinding includeLayout,
            AppCompatImageView backIcon,
            AppCompatImageView settingsIcon,
            AppCompatImageView menuIcon,
            AppCompatImageView moreIcon,
            AppCompatImageView shareIcon,
            AppCompatImageView searchIcon,
            AppCompatImageView bookmarkIcon,
            AppCompatImageView catalogIcon,
            JumpBackToast jumpBackToast,
            LinearLayout leftMenuLayout,
            LinearLayout rightMenuLayout,
            LinearLayout bottomMenuLayout,
            ConstraintLayout contentLayout,
            ProgressionToast progressionToast,
            ReaderPullContentHostLayout contentPullContainer,
            ReaderTopMenu topMenu,
            AppCompatImageView closeIcon,
            ConstraintLayout topContainerLayout,
            AppCompatTextView titleText,
            AppCompatTextView subtitleText,
            ReaderTopContainer topContainer,
            TtsBottomMenu ttsBottomMenu,
            TtsNavigatorView ttsNavigatorView,
            AppCompatTextView chapterText,
            AppCompatTextView progressText,
            AppCompatTextView timeText,
            AppCompatTextView batteryText,
            View dividerView,
            View maskView) {
        super(_bindingComponent, _root, _localFieldCount);

        this.frameContainer = frameContainer;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.bookUploadBar = bookUploadBar;
        this.overlayFrame = overlayFrame;
        this.toastFrame = toastFrame;
        this.actionLayout = actionLayout;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.bottomContainer = bottomContainer;
        this.countdownToast = countdownToast;
        this.centerLayout = centerLayout;
        this.fragmentContainer = fragmentContainer;
        this.includeLayout = includeLayout;
        this.backIcon = backIcon;
        this.settingsIcon = settingsIcon;
        this.menuIcon = menuIcon;
        this.moreIcon = moreIcon;
        this.shareIcon = shareIcon;
        this.searchIcon = searchIcon;
        this.bookmarkIcon = bookmarkIcon;
        this.catalogIcon = catalogIcon;
        this.jumpBackToast = jumpBackToast;
        this.leftMenuLayout = leftMenuLayout;
        this.rightMenuLayout = rightMenuLayout;
        this.bottomMenuLayout = bottomMenuLayout;
        this.contentLayout = contentLayout;
        this.progressionToast = progressionToast;
        this.contentPullContainer = contentPullContainer;
        this.topMenu = topMenu;
        this.closeIcon = closeIcon;
        this.topContainerLayout = topContainerLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.topContainer = topContainer;
        this.ttsBottomMenu = ttsBottomMenu;
        this.ttsNavigatorView = ttsNavigatorView;
        this.chapterText = chapterText;
        this.progressText = progressText;
        this.timeText = timeText;
        this.batteryText = batteryText;
        this.dividerView = dividerView;
        this.maskView = maskView;
    }

    // Views the reader fragments reach besides the ones above; the concrete binding sets them.
    public AppCompatImageView actionButton;
    public FrameLayout actionContainer;
    public FrameLayout aiProgressLayout;
    public AppCompatImageView bookmarkPullArrow;
    public FrameLayout bookmarkPullContainer;
    public FrameLayout bookmarkPullHint;
    public FrameLayout bookmarkPullHintLayout;
    public FrameLayout bookmarkPullIconLayout;
    public FrameLayout bookmarkPullLayout;
    public AppCompatImageView bookmarkView;
    public FrameLayout bottomBar;
    public View dividerBottom;
    public View dividerTop;
    public FrameLayout errorBar;
    public AppCompatImageView fontIcon;
    public FrameLayout headerLayout;
    public AppCompatImageView ivAiConversation;
    public AppCompatImageView ivAiProgress;
    public AppCompatImageView ivBookmarkCorner;
    public AppCompatImageView ivBookmarkPullArrow;
    public AppCompatImageView ivBookmarkPullIndicator;
    public AppCompatImageView ivBookmarkSide;
    public AppCompatImageView ivPdfConvert;
    public AppCompatTextView linkTitleView;
    public FrameLayout menuPanel;
    public AppCompatTextView pageToast;
    public AppCompatTextView playHereView;
    public AppCompatImageView pullStateIcon;
    public AppCompatTextView pullStateText;
    public FrameLayout readerContainer;
    public FrameLayout readerContentLayout;
    public ReaderPullContentHostLayout readerGestureLayout;
    public AppCompatTextView searchCountToast;
    public FrameLayout topBar;
    public FrameLayout topBarLayout;
    public FrameLayout ttsNavigatorLayout;
    public View ttsOverlay;
    public AppCompatTextView ttsStatusText;
    public AppCompatTextView tvAiProgress;
    public AppCompatTextView tvBookmarkPullTip;
    public View vBookmarkPullMask;
    public View viewPullSpaceEnd;
    public View viewPullSpaceStart;
    public FrameLayout pageRenderLayout;
    public FrameLayout pageHeaderLayout;
    public AppCompatTextView tvHeader;
    public FrameLayout pageContent;
    public FrameLayout pageFooterLayout;
    public AppCompatTextView pageFooterTextView;
    public AppCompatTextView tvFooter;
    public AppCompatTextView tvPageNum;
    public FrameLayout rootContainer;
    public ReaderSearchNavigationBinding uploadStateBinding;
    // The read-aloud bar and the timer toast, under the names the fragment also reads them by.
    public TtsBottomMenu ttsPanel;
    public TtsBottomMenu ttsControlView;
    public CountdownToast countdownView;

    /**
     * Implemented by the subclass. The signature accepts null.
     */
    public abstract void setViewModel(@Nullable ReaderViewModel vm);

    /**
     * Uses the process-wide default binding component. That is null unless one was installed
     * through DataBindingUtil.setDefaultComponent.
     */
    @NonNull
    public static BaseReaderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This overload lets a caller choose the binding component. The one-argument form above routes
     * through it with the default.
     */
    @Deprecated
    @NonNull
    public static BaseReaderFragmentBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates with no parent and without attaching. The root's layout_ attributes get no
        // LayoutParams until the caller adds the root to a container.
        return ViewDataBinding.inflateInternal(inflater, R.layout.base_reader_fragment,
                null, false, bindingComponent);
    }
}
