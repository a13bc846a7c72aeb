/*
 * Shows a popup in which the reader picks a text-to-speech voice and manages multi-role dialogue
 * plans. Construction inflates and binds the layout, builds a three-column grid around a
 * VoiceAdapter, then starts collectors that push each TtsViewModel flow into the adapter. Taps
 * travel back the other way: voice cards go to TtsViewModel and ReaderViewModel, and multi-role
 * events go to TtsViewModel, with some of them opening the language or plan-config screen through
 * the launchers. The host must pass those screens' results back through onActivityResult and
 * onMultiRoleConfigResult. A saved plan is held in pendingMultiRoleConfig until the panel state
 * contains it, and show and onDismissed tell TtsViewModel when the panel is visible.
 */
package com.solviria.app.reader.widget.voice

import analytics.ClickEvent
import analytics.ShowEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as debounceClick
import com.solviria.app.core.model.Result
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.cbas.voice.VoiceType
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.widget.BasePopup
import com.solviria.app.reader.widget.LangStickyHeaderDecoration
import com.solviria.app.reader.widget.MultiRoleVoiceItem
import com.solviria.app.reader.widget.NightModeListener
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import app.reader.databinding.VoiceSelectDialogBinding
import dialog.DialogButton
import dialog.DialogRequest
import dialog.DialogSection
import dialog.TextValue
import dialog.DialogParams
import dialog.defaultMessage
import dialog.defaultTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import logging.Logger
import com.solviria.app.reader.tts.MultiRolePanelState as MultiRolePanelUiState
import multirole.MultiRolePlayState
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import java.util.Locale
import com.solviria.app.reader.page.language.LanguageSelectActivity
import theme.ColorMode

/**
 * The host Activity must also implement LifecycleOwner, because initView casts context to it
 * without a check. Both launchers are registered by the host, and the host routes their results
 * back into this popup.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    override val context: Activity,
    private val readerViewModel: ReaderViewModel,
    override val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val languageResultLauncher: ActivityResultLauncher<Intent>,
    private val multiRoleConfigResultLauncher: ActivityResultLauncher<Intent>,
    onDismissAction: (() -> Unit)? = null
) : BasePopup(context, lifecycle, parentView, onDismissAction), NightModeListener {

    companion object {
        private const val TAG = "VoiceSelectPopupWindow"
    }

    /**
     * Set once in init. All later reads go through null-safe calls or an early return.
     */
    private var binding: VoiceSelectDialogBinding? = null
    /**
     * Resolved on first access from readerViewModel.ttsViewModel and then cached, including a null
     * result. onLanguageClick and installVoice read readerViewModel.ttsViewModel directly and
     * therefore see its current value instead.
     */
    private val ttsViewModel: TtsViewModel? by lazy { getTtsViewModelFromReader() }
    /**
     * Assigned in initView, which init runs before setupObserver starts the collectors that use
     * it.
     */
    private lateinit var voiceAdapter: VoiceAdapter
    /**
     * Kept so that the old decoration can be removed before a new one is added, leaving only one
     * attached to the list.
     */
    private var itemDecoration: LangStickyHeaderDecoration? = null
    /**
     * The most recently built more-menu, kept so that its edit and delete handlers can close it.
     */
    private var moreMenuBalloon: Balloon? = null
    /**
     * A plan returned by the config screen that has not yet appeared in the panel state.
     * autoSelectSavedPlan clears it once it matches.
     */
    private var pendingMultiRoleConfig: MultiRoleDialogueConfigActivity.SavedPlanResult? = null

    /**
     * Returns false when the plan is the active multi-role plan and TTS is playing or preparing,
     * or when its preview play state is true. Example: the active plan "a" is playing, so "a"
     * gives false, while "b" with no preview gives true. If the play state is not Active, the
     * first check is false.
     */
    private fun canDeleteMultiRolePlan(planId: String): Boolean {
        val state = ttsViewModel?.multiRolePlayState?.value as? MultiRolePlayState.Active
        val isSameAsCurrentPlayingPlan = state?.planId == planId && (
            ttsViewModel?.isPlaying() == true || ttsViewModel?.isPreparing() == true
        )
        val isSameAsCurrentPreviewPlan = ttsViewModel?.getMultiRolePlanPlayState(planId)?.value == true
        Logger.debug(
            TAG,
            "canDeleteMultiRolePlan: planId=$planId, isSameAsCurrentPlayingPlan=$isSameAsCurrentPlayingPlan" +
                ", isSameAsCurrentPreviewPlan=$isSameAsCurrentPreviewPlan"
        )
        return !isSameAsCurrentPlayingPlan && !isSameAsCurrentPreviewPlan
    }

    /**
     * Handles only BaseVoiceItem taps; every other item type returns without any effect.
     */
    private val voiceItemListener = object : VoiceItemListener {
        override fun onVoiceClicked(voiceItem: VoiceItem) {
            val baseVoiceItem = voiceItem as? VoiceItem.BaseVoiceItem ?: return
            // Maps the item subclass to the label sent with the click event.
            val voiceType = when (baseVoiceItem) {
                is VoiceItem.LocalVoiceItem -> "builtin"
                is VoiceItem.RemoteVoiceItem -> "ai_model"
                is VoiceItem.CloneVoiceItem -> "private"
                else -> "unknown"
            }
            Reader.emitAnalytics(
                ClickEvent(
                    "Voice_Click_Voice",
                    mapOf(
                        "voice_type" to voiceType,
                        "voice_name" to baseVoiceItem.voiceName,
                        "language" to (baseVoiceItem.locale.language ?: "unknown")
                    )
                )
            )
            // The "type" value comes from whether the engine is offline, not from the kind of
            // voice item that was tapped.
            AnalyticsUtil.trackClick(
                "rdify_ainvest_voice_voiceSelect_voiceCardList", mapOf(
                    "name" to baseVoiceItem.voiceName,
                    "language" to (baseVoiceItem.locale.language ?: "unknown"),
                    "type" to if (ttsViewModel?.engineState?.value?.isOffline == true) VoiceType.OFFLINE.value else VoiceType.PRO.value
                )
            )
            // The selection goes to TtsViewModel first, and then the original item is uploaded
            // through ReaderViewModel.
            ttsViewModel?.onSelectSingleVoice(baseVoiceItem)
            readerViewModel.uploadSelectVoice(voiceItem)
        }
    }

    /**
     * Order matters here: the layout must be inflated before binding, and initView creates
     * voiceAdapter before setupObserver collects into it.
     */
    init {
        initLayout(R.layout.voice_select_dialog)
        binding = DataBindingUtil.bind(contentView)
        initView()
        setupObserver()
    }

    private fun getTtsViewModelFromReader(): TtsViewModel? = readerViewModel.ttsViewModel

    private fun initView() {
        val binding = binding ?: return
        binding.ivClose.debounceClick {
            dismiss()
        }

        binding.btnLanguage.debounceClick {
            onLanguageClick()
        }

        // Throws ClassCastException if the host Activity is not a LifecycleOwner.
        val adapter = VoiceAdapter(ttsViewModel, context as LifecycleOwner, readerViewModel).also {
            it.setListener(voiceItemListener)
            it.setMultiRoleListener(object : VoiceAdapter.MultiRoleListener {
                override fun onEvent(event: MultiRolePanelEvent) {
                    Logger.info(TAG, "onEvent: ${event::class.simpleName}")
                    ttsViewModel?.onMultiRolePanelEvent(event)
                    // Every event is forwarded to TtsViewModel. OpenConfig additionally starts the
                    // config screen from here.
                    if (event is MultiRolePanelEvent.OpenConfig) {
                        openMultiRoleConfig(event)
                    }
                }

                override fun onItemMenu(item: MultiRoleVoiceItem, anchor: View) {
                    showMoreMenu(anchor, item)
                }
            })
        }
        voiceAdapter = adapter

        // Three columns, so a row holds three voice cards unless the span lookup widens an item.
        val gridLayoutManager = GridLayoutManager(context, 3)

        // Header-like rows take the whole row, voice cards one cell each
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View types 1 to 4 and LANG_LABEL return the span count (3) and fill a row, while any
            // other type takes one cell.
            override fun getSpanSize(position: Int): Int {
                val viewType = voiceAdapter.getItemViewType(position)
                return when (viewType) {
                    1,
                    2,
                    4,
                    3,
                    VoiceItemType.LANG_LABEL.value -> {
                        gridLayoutManager.spanCount
                    }

                    else -> 1
                }
            }
        }

        binding.rvVoices.apply {
            layoutManager = gridLayoutManager
            this.adapter = voiceAdapter
        }
        (binding.rvVoices.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        itemDecoration = LangStickyHeaderDecoration(voiceAdapter)
        binding.rvVoices.addItemDecoration(itemDecoration!!)

        binding.btnInstallVoice.debounceClick {
            installVoice()
        }
    }

    /**
     * Sends click analytics, then opens the language screen from a coroutine on lifecycleScope.
     * The available locale list may be null and is passed on unchanged, and night mode is true
     * only for ColorMode.BlackMode.
     */
    private fun onLanguageClick() {
        Reader.emitAnalytics(ClickEvent("Voice_Click_Language"))
        AnalyticsUtil.trackClick("rdify_ainvest_voice_voiceSelect_languageSelector")

        lifecycleScope.launch {
            val nightMode = readerViewModel.getColorMode() == ColorMode.BlackMode
            val locale = readerViewModel.ttsViewModel?.availableLocales?.value
            languageResultLauncher.launch(LanguageSelectActivity.createIntent(context, locale, nightMode))
        }
    }

    /**
     * Asks the Android TTS engine to install voices, but only when the reader currently has a
     * TtsViewModel.
     */
    private fun installVoice() {
        if (readerViewModel.ttsViewModel != null) {
            AndroidTtsEngine.requestInstallVoice(context)
        }
    }

    /**
     * Resolves recent voice ids against the current voiceItems snapshot, keeping the order of
     * recentVoices and dropping unknown ids. Example: recent ["b","x","a"] with items a and b
     * gives [b, a]. The flow emits once, so the result is rebuilt only when recentVoices emits
     * again.
     */
    private fun getRecentVoiceItems(recentVoices: List<String>): Flow<List<VoiceItem>> {
        val voiceItems = ttsViewModel?.voiceItems?.value ?: return flowOf(emptyList())
        val voiceById = voiceItems.filterIsInstance<VoiceItem.BaseVoiceItem>().associateBy { it.voiceId }
        return flowOf(recentVoices.mapNotNull { voiceById[it] })
    }

    /**
     * Called by the host with the language screen's result. A null locale is passed through, and
     * updateLanguageLabel treats it as no specific language.
     */
    fun onActivityResult(locale: Locale?) {
        Logger.debug(TAG, "onActivityResult:${locale?.getDisplayName(locale)}")
        ttsViewModel?.setLocale(locale)
    }

    /**
     * Ignores non-OK results and results without a saved plan. Otherwise it stores the plan and
     * tries to select it against the current panel state right away. If the plan is not there yet,
     * the multiRolePanelState collector retries.
     */
    fun onMultiRoleConfigResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = MultiRoleDialogueConfigActivity.getSavedPlanResult(data) ?: return
        Logger.info(TAG, "onMultiRoleConfigResult: planType=${result.planType}, planId=${result.planId}")
        pendingMultiRoleConfig = result
        autoSelectSavedPlan(ttsViewModel?.multiRolePanelState?.value)
    }

    /**
     * A null locale shows the recommended section and the generic label. Otherwise the label is
     * the locale's name in its own language, so French shows "français".
     */
    private fun updateLanguageLabel(selectedLocale: Locale?) {
        voiceAdapter.setRecommendVisible(selectedLocale == null)
        val binding = binding ?: return
        binding.btnLanguage.text = selectedLocale?.getDisplayName(selectedLocale)
            ?: context.getString(com.solviria.app.resource.R.string.str_reader_language)
    }

    /**
     * Switches a filter button's background and text color between their selected and unselected
     * resources. A null view is ignored.
     */
    private fun setFilterButtonStyle(view: TextView?, selected: Boolean) {
        view ?: return
        view.background = if (selected) {
            AppCompatResources.getDrawable(context, R.drawable.bg_dialog_filter_btn_sel)
        } else {
            AppCompatResources.getDrawable(context, R.drawable.bg_dialog_filter_btn)
        }
        view.setTextColor(
            if (selected) {
                AppCompatResources.getColorStateList(context, R.color.reader_text_color_dialog_btn_sel)
            } else {
                AppCompatResources.getColorStateList(context, R.color.reader_color_text_1)
            }
        )
    }

    /**
     * Needs a non-blank bookId. It loads the enable context in a coroutine and stops with a retry
     * toast if that context is null. Otherwise it launches the config screen with the context's
     * language and position.
     */
    private fun openMultiRoleConfig(event: MultiRolePanelEvent.OpenConfig) {
        val bookId = readerViewModel.bookId.takeIf { it.isNotBlank() } ?: run {
            Logger.warn(TAG, "openMultiRoleConfig ignored: bookId is blank")
            return
        }
        lifecycleScope.launch {
            val enableContext = ttsViewModel?.loadMultiRoleEnableContext()
            if (enableContext == null) {
                Logger.warn(TAG, "openMultiRoleConfig ignored: enableContext is null")
                ToastUtils.showShort(com.solviria.app.resource.R.string.str_request_failed_please_try_again)
                return@launch
            }
            multiRoleConfigResultLauncher.launch(
                MultiRoleDialogueConfigActivity.createIntent(
                    context,
                    bookId,
                    readerViewModel.bookTitle,
                    enableContext.language,
                    enableContext.position,
                    event.planType ?: run {
                        // If the event has no plan type, CREATE mode defaults to ROLES and every
                        // other mode passes null.
                        if (event.configMode == MultiRolePanelEvent.ConfigMode.CREATE) {
                            MultiRolePlanType.ROLES
                        } else {
                            null
                        }
                    },
                    event.planId,
                    event.planName,
                    event.configMode,
                    Reader.getNightModeState().value
                )
            )
        }
    }

    /**
     * Only CUSTOM plans with a non-blank id get the menu; any other item returns without showing
     * anything.
     */
    private fun showMoreMenu(anchor: View, item: MultiRoleVoiceItem) {
        val planType = item.planType ?: return
        val planId = item.planId
        if (planType != MultiRolePlanType.CUSTOM || planId.isNullOrBlank()) return

        moreMenuBalloon = Balloon.Builder(anchor.context).apply {
            setLayout(R.layout.view_multi_role_plan_more_menu)
            setIsVisibleArrow(false)
            setWidth(Int.MIN_VALUE)
            setHeight(Int.MIN_VALUE)
            setPaddingLeftResource(com.solviria.app.core.R.dimen.dp_6)
            setPaddingRightResource(com.solviria.app.core.R.dimen.dp_6)
            setPaddingTopResource(com.solviria.app.core.R.dimen.dp_6)
            setPaddingBottomResource(com.solviria.app.core.R.dimen.dp_6)
            setMarginRightResource(com.solviria.app.core.R.dimen.dp_12)
            setCornerRadiusResource(com.solviria.app.core.R.dimen.dp_12)
            setBackgroundColorResource(com.solviria.app.core.R.color.reader_common_color_dialog_bg2)
            setBalloonAnimation(BalloonAnimation.NONE)
            // Closes when the user touches outside it, and again if it is shown a second time, so
            // only one menu is open at a time.
            setDismissWhenTouchOutside(true)
            setDismissWhenShowAgain(true)
            // Ties the balloon to the host's lifecycle when the host is a LifecycleOwner.
            setLifecycleOwner(this@VoiceSelectPopupWindow.context as? LifecycleOwner)
        }.build().also { balloon ->
            moreMenuBalloon = balloon
            balloon.getContentView().apply {
                // Edit reopens the config screen in EDIT mode with this plan's type, id and title,
                // then closes the menu.
                findViewById<View>(R.id.editLayout).debounceClick {
                    openMultiRoleConfig(
                        MultiRolePanelEvent.OpenConfig(
                            MultiRolePanelEvent.ConfigMode.EDIT,
                            planType,
                            planId,
                            item.title
                        )
                    )
                    dismissMoreMenu()
                }
                // Delete only opens a confirmation; the actual deletion runs from the dialog's
                // positive button.
                findViewById<View>(R.id.deleteLayout).debounceClick {
                    showDeletePlanConfirmDialog(item)
                    dismissMoreMenu()
                }
            }
        }

        // Dropped directly below the anchor, with no offset.
        moreMenuBalloon?.showAsDropDown(anchor, 0, 0)
    }

    /**
     * Checked before the dialog opens: a plan that is playing or previewing shows a toast instead
     * of a dialog. A null planId returns silently.
     */
    private fun showDeletePlanConfirmDialog(item: MultiRoleVoiceItem) {
        val planId = item.planId ?: return
        if (!canDeleteMultiRolePlan(planId)) {
            Logger.warn(TAG, "showDeletePlanConfirmDialog blocked: plan currently in use, planId=$planId")
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_my_voices__cannot_delete_the_voice_currently_in_use)
            return
        }
        readerViewModel.showDialog(
            DialogRequest.DialogParams(
                "sure_to_delete_multi_role_plan",
                title = DialogSection.defaultTitle().copy(
                    text = TextValue.Res(com.solviria.app.resource.R.string.str_multi_role_delete_confirm_title)
                ),
                message = DialogSection.defaultMessage().copy(
                    text = TextValue.Text(
                        context.getString(
                            com.solviria.app.resource.R.string.str_multi_role_delete_confirm_desc,
                            item.title
                        )
                    ),
                    gravity = 1
                ),
                positive = DialogButton.confirm().copy(
                    text = TextValue.Res(com.solviria.app.resource.R.string.str_my_voices__delete),
                    onClick = {
                        deleteMultiRolePlan(planId)
                    }
                ),
                negative = DialogButton.cancel().copy(
                    text = TextValue.Res(com.solviria.app.resource.R.string.str_cancel),
                    onClick = {}
                )
            )
        )
    }

    /**
     * Needs a non-blank bookId and a repository from Reader's provider; a missing provider shows
     * the failure toast. The loading indicator wraps the call and is hidden after both success and
     * failure, and only failure shows a toast.
     */
    private fun deleteMultiRolePlan(planId: String) {
        val bookId = readerViewModel.bookId.takeIf { it.isNotBlank() } ?: run {
            Logger.warn(TAG, "deleteMultiRolePlan ignored: bookId is blank")
            return
        }
        val repository = Reader.multiRoleRepositoryProvider?.invoke() ?: run {
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_multi_role_delete_failed)
            return
        }
        lifecycleScope.launch {
            readerViewModel.showLoading()
            when (repository.deletePlan(bookId, planId)) {
                is Result.Success -> {
                    Logger.info(TAG, "deleteMultiRolePlan success: planId=$planId")
                }
                else -> {
                    Logger.warn(TAG, "deleteMultiRolePlan failed: planId=$planId")
                    ToastUtils.showShort(com.solviria.app.resource.R.string.str_multi_role_delete_failed)
                }
            }
            readerViewModel.hideLoading()
        }
    }

    private fun dismissMoreMenu() {
        moreMenuBalloon?.dismiss()
    }

    /**
     * Looks for the pending plan in the panel state. SMART matches the single smart plan by id,
     * CUSTOM searches customPlans, and ROLES and NONE yield null, so those stay pending. Example:
     * a pending CUSTOM "p2" with customPlans [p1, p2] selects p2. Pending is cleared before
     * SelectPlan is sent, so the selection fires once.
     */
    private fun autoSelectSavedPlan(uiState: MultiRolePanelUiState?) {
        val pending = pendingMultiRoleConfig ?: return
        uiState ?: return

        val expectedItem: MultiRoleVoicePlanSummary? = when (pending.planType) {
            MultiRolePlanType.SMART -> {
                uiState.smartPlan?.takeIf { it.planId == pending.planId }
            }

            MultiRolePlanType.ROLES -> null
            MultiRolePlanType.CUSTOM -> {
                uiState.customPlans.firstOrNull { it.planId == pending.planId }
            }

            MultiRolePlanType.NONE -> null
        }

        if (expectedItem == null) {
            Logger.debug(
                TAG,
                "pending saved plan not ready in panel uiState yet: planType=${pending.planType}, planId=${pending.planId}"
            )
            return
        }

        pendingMultiRoleConfig = null
        Logger.info(TAG, "auto select saved multirole plan: planType=${pending.planType}, planId=${pending.planId}")
        ttsViewModel?.onMultiRolePanelEvent(
            MultiRolePanelEvent.SelectPlan(
                pending.planType,
                pending.planId
            )
        )
    }

    /**
     * 观察ViewModel数据变化
     */
    private fun setupObserver() {
        // Selection and expand state are collected only while RESUMED, and collection restarts on
        // each resume.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.selectedVoice?.collect {
                    voiceAdapter.selectItem(it)
                }
            }
        }
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.expandState?.collect {
                    voiceAdapter.submitExpandState(it)
                }
            }
        }

        lifecycleScope.launch {
            // Collectors scoped to CREATED keep running while the host is stopped, and end only
            // when it is destroyed.
            lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.recentVoices?.collect { recentVoices ->
                    getRecentVoiceItems(recentVoices).collect {
                        voiceAdapter.submitRecentVoices(it)
                    }
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.cloneVoices?.collect {
                    voiceAdapter.submitCloneVoices(it)
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.locale?.collect {
                    // 更新语言按钮文字
                    updateLanguageLabel(it)
                }
            }
        }
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.myVoices?.collect {
                    voiceAdapter.submitMyVoiceList(it)
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.multiRolePlans?.collect {
                    voiceAdapter.submitMultiRolePlans(it)
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.offlineEngineInitState?.collect {
                    voiceAdapter.submitInitOfflineEngine(it)
                }
            }
        }

        lifecycleScope.launch {
            // Download progress and online state are collected while the host is at least STARTED.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ttsViewModel?.voiceDownloadUiState?.collect {
                    voiceAdapter.submitVoiceDownloadUiState(it)
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ttsViewModel?.isOnlineEnable?.collect {
                    Logger.debug(TAG, "setupObserver isOnlineEnable:$it")
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Each engine-state emission swaps in a new sticky-header decoration over the same
                // adapter, removing the old one first.
                ttsViewModel?.engineState?.collect {
                    itemDecoration?.let { deco -> binding?.rvVoices?.removeItemDecoration(deco) }
                    itemDecoration = LangStickyHeaderDecoration(voiceAdapter)
                    binding?.rvVoices?.addItemDecoration(itemDecoration!!)
                }
            }
        }

        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The adapter gets the new panel state first, and then any pending saved plan is
                // matched against that same state.
                ttsViewModel?.multiRolePanelState?.collect { uiState ->
                    voiceAdapter.submitMultiRoleUiState(uiState)
                    autoSelectSavedPlan(uiState)
                }
            }
        }
    }

    /**
     * Limits height to the space above the anchor minus dp_60, and width to the parent's width.
     * Example: an anchor top at y=1800 with dp_60 at 180 px allows at most 1620 px.
     */
    override fun measureContent(anchor: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val maxHeightPx = location[1] - context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_60)
        Logger.debug(TAG, "measureContentView: parentView.measuredHeight=${parentView.measuredHeight}, anchor.height=${anchor.height}")
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST)
        )
    }

    /**
     * After the base dismissal, TtsViewModel is told that the multi-role panel is gone.
     */
    override fun onDismissed() {
        super.onDismissed()
        Logger.info(TAG, "onDismiss: notify multirole panel dismissed")
        ttsViewModel?.onMultiRolePanelEvent(MultiRolePanelEvent.PanelDismissed)
    }

    /**
     * After the base show, TtsViewModel is told the panel is visible, and two analytics show
     * events go to each analytics channel.
     */
    override fun show(anchor: View) {
        super.show(anchor)
        Logger.info(TAG, "show: notify multirole panel shown")
        ttsViewModel?.onMultiRolePanelEvent(MultiRolePanelEvent.PanelShown)

        Reader.emitAnalytics(ShowEvent("Listener_Show_Timbre"))
        Reader.emitAnalytics(ShowEvent("Voice_Show_Voice"))

        AnalyticsUtil.trackShow("rdify_ainvest_voice")
        AnalyticsUtil.trackShow("rdify_ainvest_voice_voiceSelect_voiceCardList")
    }

    /**
     * Reloads each themed drawable and color from resources, then rebinds every adapter item and
     * recreates the sticky-header decoration so they are drawn with the current mode's resources.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        Logger.debug(TAG, "onDayNightModeChange")
        val binding = binding

        binding?.clRoot?.background = ContextCompat.getDrawable(context, R.drawable.bg_reader_dialog)

        binding?.divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.reader_color_dialog_divider))

        binding?.btnLanguage?.background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_filter_btn)
        binding?.btnLanguage?.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))

        binding?.btnReset?.background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_filter_btn)
        binding?.btnReset?.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))

        binding?.btnFilter?.background = ContextCompat.getDrawable(context, R.drawable.bg_dialog_filter_btn)
        binding?.btnFilter?.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))

        binding?.ivReset?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reset))

        voiceAdapter.notifyDataSetChanged()
        itemDecoration?.let { binding?.rvVoices?.removeItemDecoration(it) }
        itemDecoration = LangStickyHeaderDecoration(voiceAdapter)
        binding?.rvVoices?.addItemDecoration(itemDecoration!!)
    }

    /**
     * Callback the adapter uses to report a tapped voice item; voiceItemListener implements it.
     */
    interface VoiceItemListener {
        fun onVoiceClicked(voiceItem: VoiceItem)
    }
}
