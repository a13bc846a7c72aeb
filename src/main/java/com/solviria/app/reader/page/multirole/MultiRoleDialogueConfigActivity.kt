/*
 * Runs the page where the user sets up a multi-role dialogue plan for a book. Launch extras become
 * a session state for the view model. Its page-state LiveData then picks one of several panels:
 * idle, loading, parsing with animated progress, failure, or the role config list. The list
 * adapter sends name, group, voice and audition events back, and auditions go through a lazily
 * built SSML preview controller. The controller's listener feeds updatePlaybackState, which shares
 * currentRoleId, isLoading, isPlaying and frameIndex with the adapter. A consumed save event
 * finishes with a RESULT_OK intent, and the companion's parseSavedPlan reads that intent back for
 * the caller.
 */
package com.solviria.app.reader.page.multirole

import action.ActionCallback
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setCompoundUiNightMode
import com.solviria.app.core.extensions.setOnSafeClick as singleClick
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.tts.preview.PlaybackListener
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import app.reader.databinding.LottieListBinding
import util.holder.ConsumableHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import java.util.Locale
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResourceR

class MultiRoleDialogueConfigActivity :
    ReaderBaseVMActivity<LottieListBinding, MultiRoleDialogueConfigViewModel>(R.layout.activity_multi_role_dialogue_config) {
    /**
     * The lambdas read viewModel only when invoked, so building the adapter in a field initializer
     * does not touch the view model early; voice picks go through showVoiceSelectDialog and
     * auditions through onPlayRole.
     */
    private val adapter = MultiRoleConfigAdapter(
        onVoiceNameChanged = { name -> viewModel.updateName(name) },
        onToggleRoleGroup = { groupId -> viewModel.selectGroup(groupId) },
        onVoiceSelectorClick = ::showVoiceSelectDialog,
        onAuditionClick = ::onPlayRole,
    )
    private var saveActionView: View? = null
    /**
     * currentRoleId, isLoading, isPlaying and frameIndex form the preview state pushed to the
     * adapter; onPlayRole, updatePlaybackState, resetRolePlayback and the frame loop are the
     * places that write them.
     */
    private var currentRoleId: String? = null
    private var isLoading = false
    private var isPlaying = false
    private var frameIndex = 0
    /**
     * Held so cancelFrameAnimation can stop the frame loop, and so updatePlaybackState can tell
     * whether a loop is still active.
     */
    private var frameAnimationJob: Job? = null
    private var progressAnimator: ValueAnimator? = null
    /**
     * Mirrors the bar's value, kept within 0..100, and serves as the start point of the next
     * progress animation.
     */
    private var progressValue: Int = 0
    /**
     * True only while the last rendered state was Parsing; this lets the first Parsing state jump
     * the bar and later ones animate it.
     */
    private var isParsing: Boolean = false
    /**
     * Built on first use with the application context and lifecycleScope; setupPlaybackListener in
     * initView is the first to touch it.
     */
    private val playbackController by lazy { createPlaybackController() }
    private var voiceSelectDialog: MultiRoleConfigVoiceSelectDialog? = null
    /**
     * Lets showConfigContent skip repeated Content states; each other show method clears it so the
     * next Content state applies again.
     */
    private var isContentVisible = false

    override fun getBindingVariableId() = -1

    override fun observeViewModel() {
        // Missing book id, language or position become empty strings, and a blank plan type
        // becomes null, while plan id and name may stay null.
        val bookId = intent.getStringExtra("key_book_id").orEmpty()
        val language = intent.getStringExtra("key_language").orEmpty()
        val position = intent.getStringExtra("key_position").orEmpty()
        val initialPlanType = intent.getStringExtra("key_plan_type")
            ?.takeIf { it.isNotBlank() }
            ?.let { MultiRolePlanType.fromValue(it) }
        val initialPlanId = intent.getStringExtra("key_plan_id")
        val initialPlanName = intent.getStringExtra("key_plan_name")
        // An absent mode falls back to CREATE, but a present value that is not a ConfigMode name
        // makes valueOf throw IllegalArgumentException; createIntent writes mode.name, which
        // always matches.
        val launchMode = intent.getStringExtra("key_mode")
            ?.let { MultiRolePanelEvent.ConfigMode.valueOf(it) }
            ?: MultiRolePanelEvent.ConfigMode.CREATE
        viewModel.initSession(
            MultiRolePlanEditSessionState(
                bookId = bookId,
                language = language,
                position = position,
                planType = initialPlanType,
                currentPlanId = initialPlanId,
                currentPlanName = initialPlanName,
                mode = launchMode,
            ),
        )
        // Page state chooses the visible panel, configItems refills the list, and events carries
        // the one-shot save result.
        viewModel.uiState.observe(this, ::onPageState)
        viewModel.configItems.observe(this, ::onRolesLoaded)
        viewModel.events.observe(this, ::onPlanSaved)
    }

    override fun initView() {
        // Stops the reader's media playback and all preview playback before the page sets up its
        // own audition player.
        initReader()
        titleBar.setTitleText(ResourceR.string.str_multi_role_parse_page_title)
        setupSubtitle()
        setupTitleBar()
        setupRecyclerView()
        setupPlaybackListener()
        // singleClick is the imported alias of setOnSafeClick.
        binding.btnRetry.singleClick(action = ::onRetryClick)
        // The max of 100 matches the 0..100 clamp used in setProgressValue.
        binding.pbParseProgress.max = 100
    }

    fun getViewModel2() = viewModel

    override fun canProceedOnCreate(): Boolean {
        // The night-mode flag is applied only when the extra exists; createIntent leaves it out
        // when isNightMode is null. The method returns true in every case.
        if (intent.hasExtra("key_is_night_mode")) {
            setCompoundUiNightMode(intent.getBooleanExtra("key_is_night_mode", false))
        }
        return true
    }

    override fun onDestroy() {
        // Animations and the preview player are stopped and the voice dialog is dropped before
        // super.onDestroy, so no callback or job keeps updating this page's views.
        cancelLottieAnimation()
        cancelFrameAnimation()
        progressAnimator?.cancel()
        progressAnimator = null
        playbackController.stop()
        // dismissAllowingStateLoss lets the dialog close even after the state has been saved.
        voiceSelectDialog?.dismissAllowingStateLoss()
        voiceSelectDialog = null
        super.onDestroy()
    }

    companion object {

        /**
         * The extra keys written here must match those read in observeViewModel, setupSubtitle and
         * canProceedOnCreate. For example, a null planType stores a null string, which
         * observeViewModel then reads back as a null plan type.
         */
        fun createIntent(
            context: Context,
            bookId: String,
            bookTitle: String,
            language: String,
            position: String,
            planType: MultiRolePlanType?,
            planId: String?,
            planName: String?,
            mode: MultiRolePanelEvent.ConfigMode,
            isNightMode: Boolean?,
        ): Intent {
            return Intent(context, MultiRoleDialogueConfigActivity::class.java).apply {
                putExtra("key_book_id", bookId)
                putExtra("key_book_title", bookTitle)
                putExtra("key_language", language)
                putExtra("key_position", position)
                putExtra("key_plan_type", planType?.name)
                putExtra("key_plan_id", planId)
                putExtra("key_plan_name", planName)
                putExtra("key_mode", mode.name)
                isNightMode?.let { putExtra("key_is_night_mode", it) }
            }
        }

        /**
         * Returns null for a null intent or a blank plan id; otherwise the plan type comes from
         * MultiRolePlanType.fromValue applied to the stored enum name that finishWithPlan wrote.
         */
        fun parseSavedPlan(intent: Intent?): SavedPlanResult? {
            val savedPlanId = intent?.getStringExtra("result_plan_id").orEmpty()
            if (savedPlanId.isBlank()) return null
            return SavedPlanResult(
                planType = MultiRolePlanType.fromValue(intent?.getStringExtra("result_plan_type")),
                planId = savedPlanId,
            )
        }
        /** The saved plan of a finished config page, as the voice panel reads it. */
        fun getSavedPlanResult(intent: Intent?): SavedPlanResult? = parseSavedPlan(intent)
    }

    /**
     * Pairs the saved plan's type with its id as the caller receives them.
     */
    data class SavedPlanResult(
        val planType: MultiRolePlanType,
        val planId: String,
    )

    /**
     * Writes the plan into this activity's own intent and into a fresh result intent, then
     * finishes with RESULT_OK so parseSavedPlan can read it.
     */
    private fun finishWithPlan(
        planType: MultiRolePlanType,
        planId: String,
    ) {
        intent.putExtra("key_plan_type", planType.name)
        intent.putExtra("key_plan_id", planId)
        val data = Intent().apply {
            putExtra("result_plan_type", planType.name)
            putExtra("result_plan_id", planId)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * With the item animator removed, the preview-state updates that come every 420 ms while a
     * role plays rebind rows without change animations.
     */
    private fun setupRecyclerView() {
        binding.rvConfigContent.layoutManager = LinearLayoutManager(this)
        binding.rvConfigContent.adapter = adapter
        binding.rvConfigContent.itemAnimator = null
    }

    private fun setupTitleBar() {
        // The save action starts hidden and only showConfigContent reveals it; a click asks the
        // view model to save, and the resulting event later reaches onPlanSaved.
        saveActionView = titleBar.addAction(
            ActionDirection.RIGHT,
            object : ActionCallback(this@MultiRoleDialogueConfigActivity, ResourceR.string.str_save) {
                override fun onClick(v: View) {
                    viewModel.save()
                }
            },
        ).apply {
            isVisible = false
            // Restyles the title bar's inner button: custom background, zero padding, white 13
            // text size given in pixels, and a fixed 58 by 36 dp size.
            findViewById<Button>(CoreR.id.actionBtn)?.run {
                background = getDrawable(R.drawable.bg_multi_role_save_button)
                gravity = Gravity.CENTER
                isAllCaps = false
                minWidth = 0
                minHeight = 0
                maxLines = 1
                includeFontPadding = false
                setPadding(
                    resources.getDimensionPixelSize(CoreR.dimen.dp_0),
                    resources.getDimensionPixelSize(CoreR.dimen.dp_0),
                    resources.getDimensionPixelSize(CoreR.dimen.dp_0),
                    resources.getDimensionPixelSize(CoreR.dimen.dp_0),
                )
                setTextColor(getColor(CoreR.color.core_color_white))
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(CoreR.dimen.core_dimen_font_13),
                )
                layoutParams = layoutParams.apply {
                    width = resources.getDimensionPixelSize(CoreR.dimen.dp_58)
                    height = resources.getDimensionPixelSize(CoreR.dimen.dp_36)
                }
            }
        }
    }

    /**
     * After new items arrive the current preview state is applied again, so a reload keeps the
     * playing or loading mark on the right role.
     */
    private fun onRolesLoaded(items: List<MultiRoleConfigItem>) {
        adapter.setItems(items)
        adapter.updatePreviewState(currentRoleId, isLoading, isPlaying, frameIndex)
    }

    /**
     * Only a non-null value from take() finishes the page with that plan.
     */
    private fun onPlanSaved(event: ConsumableHolder<MultiRoleDialogueConfigViewModel.SavePlanResult>?) {
        event?.take()?.let { result ->
            finishWithPlan(result.planType, result.planId)
        }
    }

    private fun onPageState(state: MultiRoleUiState) {
        renderPageState(state)
    }

    private fun onRetryClick(view: View) {
        viewModel.retry()
    }

    /**
     * Every branch except Parsing clears isParsing, stops the Lottie animation and sets progress
     * back to 0, so a later Parsing state starts with a jump instead of an animation.
     */
    private fun renderPageState(state: MultiRoleUiState) {
        Logger.debug(logTag, "renderPageState:state=$state")
        when (state) {
            MultiRoleUiState.Idle -> {
                isParsing = false
                cancelLottieAnimation()
                resetProgress()
                hideAllContent()
            }

            MultiRoleUiState.Loading -> {
                isParsing = false
                cancelLottieAnimation()
                resetProgress()
                showLoading()
            }

            is MultiRoleUiState.Parsing -> {
                // For example, Loading then Parsing(30) sets the bar to 30 at once; a following
                // Parsing(60) animates from 30 to 60 over 750 ms.
                val wasParsing = isParsing
                isParsing = true
                showParsing()
                // playParseAnimation does nothing while Lottie is already running, so repeated
                // Parsing states do not restart it.
                playParseAnimation()
                binding.pbParseProgress.isVisible = true
                binding.tvParseProgress.isVisible = true
                binding.tvAction.setText(ResourceR.string.str_multi_role_parse_title)
                binding.tvTitle.text = getString(ResourceR.string.str_multi_role_parse_desc, state.bookName)
                val targetProgress = state.progress.coerceIn(0, 100)
                if (!wasParsing) {
                    setProgressValue(targetProgress)
                } else {
                    animateProgressTo(targetProgress)
                }
            }

            is MultiRoleUiState.Error -> {
                isParsing = false
                cancelLottieAnimation()
                resetProgress()
                showAnalysisFailed()
            }

            is MultiRoleUiState.Content -> {
                isParsing = false
                cancelLottieAnimation()
                resetProgress()
                showConfigContent()
            }

            is MultiRoleUiState.ParseError -> {
                isParsing = false
                cancelLottieAnimation()
                resetProgress()
                showParseError(state.message)
            }
        }
    }

    /**
     * Cancels any running animator first so it cannot write a stale value after the reset to 0.
     */
    private fun resetProgress() {
        progressAnimator?.cancel()
        progressAnimator = null
        setProgressValue(0)
    }

    /**
     * Hides the parsing and loading panels and shows the list and the save action only on the
     * first Content state after another panel.
     */
    private fun showConfigContent() {
        if (isContentVisible) return
        isContentVisible = true
        binding.parseProgressContent.isVisible = false
        binding.loadingDetailContent.isVisible = false
        binding.rvConfigContent.isVisible = true
        saveActionView?.isVisible = true
    }

    /**
     * Uses the same panels as showAnalysisFailed but shows the view model's message and a
     * different retry label.
     */
    private fun showParseError(message: String) {
        isContentVisible = false
        binding.parseProgressContent.isVisible = true
        binding.parsingContent.isVisible = false
        binding.retryRequiredContent.isVisible = true
        binding.loadingDetailContent.isVisible = false
        binding.rvConfigContent.isVisible = false
        binding.tvFooter.text = message
        binding.btnRetry.text = getString(ResourceR.string.str_multi_role_retry)
        saveActionView?.isVisible = false
    }

    /**
     * Used for Idle: every panel and the save action are hidden.
     */
    private fun hideAllContent() {
        isContentVisible = false
        binding.parseProgressContent.isVisible = false
        binding.loadingDetailContent.isVisible = false
        binding.rvConfigContent.isVisible = false
        saveActionView?.isVisible = false
    }

    /**
     * Shows only the loading panel; the list and the save action stay hidden.
     */
    private fun showLoading() {
        isContentVisible = false
        binding.parseProgressContent.isVisible = false
        binding.loadingDetailContent.isVisible = true
        binding.rvConfigContent.isVisible = false
        saveActionView?.isVisible = false
    }

    /**
     * Shows the parsing group, hides the retry group and keeps the list and the save action
     * hidden.
     */
    private fun showParsing() {
        isContentVisible = false
        binding.parseProgressContent.isVisible = true
        binding.parsingContent.isVisible = true
        binding.retryRequiredContent.isVisible = false
        binding.loadingDetailContent.isVisible = false
        binding.rvConfigContent.isVisible = false
        saveActionView?.isVisible = false
    }

    /**
     * The footer gets a fixed analysis-failed text, and the retry button calls viewModel.retry
     * through onRetryClick.
     */
    private fun showAnalysisFailed() {
        isContentVisible = false
        binding.parseProgressContent.isVisible = true
        binding.parsingContent.isVisible = false
        binding.retryRequiredContent.isVisible = true
        binding.loadingDetailContent.isVisible = false
        binding.rvConfigContent.isVisible = false
        binding.tvFooter.setText(ResourceR.string.str_multi_role_character_analysis_failed)
        binding.btnRetry.text = getString(ResourceR.string.str_upload_retry)
        saveActionView?.isVisible = false
    }

    /**
     * Any dialog already open is dismissed first, so only one voice picker is tracked. The pick
     * goes to viewModel.selectVoice for this role's id.
     */
    private fun showVoiceSelectDialog(role: MultiRoleConfigRoleUiState) {
        voiceSelectDialog?.dismissAllowingStateLoss()
        MultiRoleConfigVoiceSelectDialog(
            roleName = role.name,
            selectedVoice = viewModel.getRoleVoiceItem(role.id),
            onVoiceSelected = { voice ->
                viewModel.selectVoice(role.id, voice)
            },
        ).also { dialog ->
            dialog.showSafely(supportFragmentManager, "MultiRoleConfigVoiceSelectDialog")
            voiceSelectDialog = dialog
        }
    }

    /**
     * The application context lets the controller hold a context without holding this activity.
     */
    private fun createPlaybackController(): SsmlPreviewPlaybackController {
        return SsmlPreviewPlaybackController(
            context = applicationContext,
            coroutineScope = lifecycleScope,
        )
    }

    // Cycles the playing role's three preview frames every 420 ms while playback lasts.
    private fun startPreviewFrameAnimation() {
        cancelFrameAnimation()
        frameAnimationJob = lifecycleScope.launch {
            if (!isPlaying || currentRoleId == null) return@launch
            delay(420)
            while (isPlaying && currentRoleId != null) {
                frameIndex = (frameIndex + 1) % 3
                adapter.updatePreviewState(currentRoleId, false, true, frameIndex)
                if (!isPlaying || currentRoleId == null) return@launch
                delay(420)
            }
        }
    }

    /**
     * Chooses the day or night Lottie file from the current configuration's night mask, then plays
     * it.
     */
    private fun playParseAnimation() {
        if (!binding.lottieLoading.isAnimating) {
            val isCurrentNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            Logger.debug(logTag, "playAnimation:isCurrentNight=$isCurrentNight")
            if (isCurrentNight) {
                binding.lottieLoading.setAnimation(R.raw.multi_role_diy_night)
            } else {
                binding.lottieLoading.setAnimation(R.raw.multi_role_diy_day)
            }
            binding.lottieLoading.playAnimation()
        }
    }

    private fun cancelLottieAnimation() {
        binding.lottieLoading.cancelAnimation()
    }

    private fun cancelFrameAnimation() {
        frameAnimationJob?.cancel()
        frameAnimationJob = null
    }

    /**
     * When playback stops, the frame index goes back to 0 and the loop is cancelled. When playing
     * and no loop is active, a new loop starts. Either way the adapter then gets the new state.
     */
    private fun updatePlaybackState(roleId: String?, isLoading: Boolean, isPlaying: Boolean) {
        currentRoleId = roleId
        this.isLoading = isLoading
        this.isPlaying = isPlaying
        if (!isPlaying) {
            frameIndex = 0
            cancelFrameAnimation()
        } else if (frameAnimationJob?.isActive != true) {
            startPreviewFrameAnimation()
        }
        adapter.updatePreviewState(currentRoleId, this.isLoading, this.isPlaying, frameIndex)
    }

    /**
     * The bar never moves backwards: a target at or below the current value re-applies the current
     * value. The duration is 25 ms per point, clamped to 180–800 ms: 5 points give 125, raised to
     * 180; 40 points give 1000, capped at 800.
     */
    private fun animateProgressTo(targetProgress: Int) {
        val safeTarget = targetProgress.coerceIn(0, 100)
        val startProgress = progressValue
        if (safeTarget <= startProgress) {
            setProgressValue(startProgress)
            return
        }
        // The previous animator is cancelled so two animators do not write the bar at once.
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofInt(startProgress, safeTarget).apply {
            duration = ((safeTarget - startProgress) * 25L).coerceIn(180L, 800L)
            interpolator = DecelerateInterpolator()
            addUpdateListener(::onProgressAnimated)
            start()
        }
    }

    private fun onProgressAnimated(animation: ValueAnimator) {
        // The cast holds because the animator is built with ofInt.
        setProgressValue(animation.animatedValue as Int)
    }

    private fun setProgressValue(progress: Int) {
        progressValue = progress.coerceIn(0, 100)
        binding.pbParseProgress.progress = progressValue
        // Locale.US keeps the digits ASCII; 42 shows as "42%".
        binding.tvParseProgress.text = String.format(Locale.US, "%d%%", progressValue)
    }

    private fun setupSubtitle() {
        // A missing or blank book title gives an empty subtitle.
        val bookTitle = intent.getStringExtra("key_book_title").orEmpty()
        if (bookTitle.isBlank()) {
            titleBar.setSubtitleText("")
        } else {
            titleBar.setSubtitleText(bookTitle)
        }
    }

    /**
     * Maps player callbacks onto updatePlaybackState or resetRolePlayback for the role in
     * currentRoleId.
     */
    private fun setupPlaybackListener() {
        playbackController.setListener(object : PlaybackListener {
            override fun onStart() {
                updatePlaybackState(currentRoleId, isLoading = false, isPlaying = true)
            }

            override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
                // The parameter isPlaying shadows the field, hence the qualified names. While this
                // page is still loading and not yet playing, state changes are ignored, so only
                // onStart ends the loading phase.
                if (this@MultiRoleDialogueConfigActivity.isLoading && !this@MultiRoleDialogueConfigActivity.isPlaying) {
                    return
                }
                updatePlaybackState(currentRoleId, isLoading = false, isPlaying = isPlaying)
            }

            // Completion and errors both clear the preview state in the same way.
            override fun onComplete() {
                resetRolePlayback()
            }

            override fun onError(message: String) {
                Logger.warn(logTag, "role preview playback error: $message")
                resetRolePlayback()
            }
        })
    }

    /**
     * Clears the role, the flags and the frame index, stops the frame loop and tells the adapter
     * no role is previewing.
     */
    private fun resetRolePlayback() {
        currentRoleId = null
        isLoading = false
        isPlaying = false
        frameIndex = 0
        cancelFrameAnimation()
        adapter.updatePreviewState(null, false, false, frameIndex)
    }

    private fun onPlayRole(role: MultiRoleConfigRoleUiState) {
        // Tapping the role that is already loading or playing acts as a stop toggle; tapping
        // another role goes on to start a new preview.
        if ((isLoading || isPlaying) && currentRoleId == role.id) {
            playbackController.stop()
            resetRolePlayback()
            return
        }
        val classicLines = role.classicLines
        // Missing lines, engine or voice id each end the audition with the same no-preview toast;
        // the last two are also logged.
        if (classicLines.isNullOrBlank()) {
            ToastUtils.showShort(ResourceR.string.str_multi_role_no_preview)
            return
        }
        val previewEngine = role.previewVoiceEngine?.takeIf { it.isNotBlank() }
        if (previewEngine == null) {
            Logger.warn(logTag, "playRoleAudition skipped: previewVoiceEngine missing, roleId=${role.id}")
            ToastUtils.showShort(ResourceR.string.str_multi_role_no_preview)
            return
        }
        val previewVoiceId = role.previewVoiceId?.takeIf { it.isNotBlank() }
        if (previewVoiceId == null) {
            Logger.warn(logTag, "playRoleAudition skipped: previewVoiceId missing, roleId=${role.id}")
            ToastUtils.showShort(ResourceR.string.str_multi_role_no_preview)
            return
        }
        val previewScript = MultiRolePreviewScript(
            sourceModeCode = role.previewVoiceType ?: MultiRoleVoiceType.PUBLIC,
            sourceVoiceId = previewVoiceId,
            sourceEngine = previewEngine,
            text = classicLines,
        )
        currentRoleId = role.id
        // The row shows loading before start is called; onStart later switches it to playing.
        updatePlaybackState(role.id, isLoading = true, isPlaying = false)
        val started = playbackController.start(
            PreviewRequest.MultiRole(
                listOf(previewScript),
                role.previewLanguage?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language,
                previewEngine,
            ),
        )
        // A false return from start clears the loading state at once, since no listener callback
        // will end it.
        if (!started) {
            resetRolePlayback()
        }
        Logger.debug(logTag, "playRoleAudition roleId=${role.id}, started=$started, voiceId=$previewVoiceId")
    }

    private fun initReader() {
        ReaderRepository.mediaService.stopPlayback()
        Reader.stopAllPreviewPlayback()
    }
}
