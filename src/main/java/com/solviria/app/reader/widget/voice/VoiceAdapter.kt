/*
 * Drives a voice picker list in which a changing set of header rows comes before a flat list of
 * voice rows and language labels. headerTypes holds the ordered header view types. Positions below
 * its size are headers, and every later position is offset into voiceItems by headerTypes.size.
 * refreshHeaderTypes rebuilds that header list from myVoices and the multi-role entry visibility,
 * and callers follow it with notifyDataSetChanged because the row count shifts. The external
 * TtsSelection decides checked rows and highlighted plans, while selectedVoice reaches nested
 * adapters only through findSelectedVoice. Inner holders read the adapter's fields directly and
 * route clicks to listener, multiRoleListener or the clone-voice service.
 */
package com.solviria.app.reader.widget.voice

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.setOnSafeClick as setSafeClickListener
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.widget.RowCollectors
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.tts.multirole.MultiRolePanelParsingStage
import com.solviria.app.reader.utils.LocaleUtils
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceAdapter
import com.solviria.app.reader.widget.MultiRoleVoiceItem
import com.solviria.app.reader.widget.MyVoicesAdapter
import com.solviria.app.reader.widget.RecentVoiceAdapter
import com.solviria.app.reader.widget.RecommendVoiceAdapter
import com.solviria.app.reader.widget.SpaceItemDecoration
import com.solviria.feature.valnetro.api.ValneTroParams
import com.vip.list.util.addDivider
import valnetro.ValneTroService
import app.service.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import image.CoverImage
import analytics.AnalyticsEvent
import analytics.ReaderEvent
import com.solviria.app.reader.tts.MultiRolePanelState as MultiRolePanelUiState
import selection.TtsSelection
import com.solviria.app.reader.tts.TtsUiState
import java.util.Locale

/**
 * 音色选择面板适配器。
 *
 * 核心状态维度：
 * - [voiceItems]：官方/本地音色列表
 * - [recentVoices] / [recommendVoices]：最近使用与推荐，作为 Header 展示
 * - [myVoices]：克隆音色列表（决定是否显示“我的音色”栏目）
 * - [recommendVisible]：推荐栏整体显隐
 * - [multiRolePanelUiState]：多角色朗读状态（Locked/Idle/Parsing/Ready/Error）
 *
 * 列表组成（headerTypes + voiceItems）：
 * 1. CloneVoiceGuide：无克隆音色时展示引导卡片。
 * 2. RecentHeader：最近使用 + 推荐（可独立控制推荐显隐）。
 * 3. MultiRoleDialogue：多角色朗读入口（隐藏时不渲染）。
 * 4. CloneVoice：克隆音色库（仅 myVoices 非空时追加）。
 * 5. 普通 VoiceItem：官方/本地音色，以及语言标签。
 *
 * 角色职责：
 * - 通过 [VoiceSelectionListener] 订阅选中音色的播放状态与进度。
 * - 响应用户点击：音色点击、多角色面板操作、克隆音色入口。
 */
class VoiceAdapter(
    private val stateProvider: VoiceSelectionListener?,
    private val lifecycleOwner: LifecycleOwner,
    private val baseViewModel: BaseViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set only by selectVoice; used for row index lookups and, through findSelectedVoice, handed
     * to the nested recent, recommend and clone adapters.
     */
    private var selectedVoice: VoiceItem? = null
    /**
     * onCreateViewHolder passes this value into each VoiceViewHolder when the holder is created,
     * so those holders keep the reference they were built with; header adapters read the current
     * value on each bind.
     */
    var listener: VoiceSelectPopupWindow.VoiceItemListener? = null
    var multiRoleListener: MultiRoleListener? = null
    /**
     * Assigning this directly sends no notification; submitVoiceDownloadUiState assigns it and
     * then redraws the whole list.
     */
    var voiceItems: List<VoiceItem> = listOf()
    /**
     * Read by RecentHeaderViewHolder.bind; submitRecentVoices assigns it and rebinds only the
     * recent header row.
     */
    var recentVoices: List<VoiceItem> = listOf()

    var recommendVoices: List<VoiceItem> = listOf()
    /**
     * The setter rebuilds headerTypes but does not notify, because emptiness switches between the
     * guide card and the clone header; submitMyVoiceList adds the full refresh.
     */
    var myVoices: List<VoiceItem> = listOf()
        set(value) {
            field = value
            refreshHeaderTypes()
        }

    /** 当前展示的 Header 类型集合（有序）。 */
    private var headerTypes: List<Int> = listOf(HEADER_TYPE_CLONE_VOICE_GUIDE, HEADER_TYPE_RECENT)

    /** 推荐栏显隐标记，默认展示。 */
    private var recommendVisible = true

    /** 多角色面板的最新状态，驱动卡片渲染与按钮状态。 */
    private var multiRolePanelUiState: MultiRolePanelUiState = MultiRolePanelUiState.Locked()

    /**
     * A change in entryVisible adds or removes the multi-role header and shifts every later row,
     * so the whole list is redrawn. Any other state change only rebinds the multi-role card.
     * Example: with no clone voices the headers are [guide, recent], and once the entry becomes
     * visible they are [guide, recent, multi-role], so voice item 0 moves from position 2 to 3.
     */
    fun updateMultiRolePanelUiState(uiState: MultiRolePanelUiState) {
        val old = multiRolePanelUiState
        Logger.debug(
            TAG,
            "setMultiRolePanelUiState: state=${uiState::class.simpleName}, " +
                "entryVisible=${uiState.entryVisible}, oldVisible=${old.entryVisible}"
        )
        multiRolePanelUiState = uiState
        if (old.entryVisible != uiState.entryVisible) {
            refreshHeaderTypes()
            notifyDataSetChanged()
        } else {
            // indexOf returns -1 while the entry is hidden, in which case there is no row to
            // rebind.
            val index = headerTypes.indexOf(HEADER_TYPE_MULTI_ROLE)
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }
    }

    /** 外部注入的选中态。 */
    private var selection: TtsSelection = TtsSelection.None

    /**
     * Equal selections return early. A new one redraws everything because voice rows, the nested
     * header adapters and the plan items all read it.
     */
    fun updateSelection(selection: TtsSelection) {
        if (this.selection == selection) return
        this.selection = selection
        notifyDataSetChanged()
    }

    /** 用于头像展示的多角色面板音色集合。 */
    private var multiRoleVoices: List<VoiceItem> = listOf()

    /**
     * Plan avatars are resolved from this list in toPlanItem, so only the multi-role row needs
     * rebinding, and only when it is shown.
     */
    fun updateMultiRoleVoices(voices: List<VoiceItem>) {
        multiRoleVoices = voices
        val index = headerTypes.indexOf(HEADER_TYPE_MULTI_ROLE)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }
    
    /**
     * Header rows come first and then one row per voice item, including language labels.
     */
    override fun getItemCount(): Int = voiceItems.size + headerTypes.size
    
    /**
     * Headers report their HEADER_TYPE constant. Other rows report their item's VoiceItemType
     * value. Example: with two headers, position 5 reads voiceItems[3].
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < headerTypes.size) {
            headerTypes[position]
        } else {
            voiceItems[position - headerTypes.size].voiceItemType.value
        }
    }
    
    /**
     * Returns selectedVoice only if it is a BaseVoiceItem and the selection is a Voice with the
     * same voiceId. A Plan or None selection, or a mismatched id, yields null.
     */
    private fun findSelectedVoice(): VoiceItem? {
        val voiceSelection = selection as? TtsSelection.Voice ?: return null
        val current = selectedVoice as? VoiceItem.BaseVoiceItem ?: return null
        return if (current.voiceId == voiceSelection.voiceId) current else null
    }

    companion object {
        private const val TAG = "VoiceAdapter"

        /**
         * These values are the view types returned for header positions and matched again in
         * onCreateViewHolder.
         */
        private const val HEADER_TYPE_CLONE_VOICE_GUIDE = 1

        private const val HEADER_TYPE_RECENT = 2

        private const val HEADER_TYPE_CLONE_VOICE = 3
        private const val HEADER_TYPE_MULTI_ROLE = 4
    }

    /**
     * Voice and label rows use getOrNull plus a safe cast, so a row whose item has the wrong
     * subtype or lies out of range binds nothing. Header holders bind from the adapter's current
     * fields.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VoiceViewHolder -> {
                (voiceItems.getOrNull(position - headerTypes.size) as? VoiceItem.BaseVoiceItem)?.let {
                    holder.bind(it)
                }
            }
            is LangLabelViewHolder -> {
                (voiceItems.getOrNull(position - headerTypes.size) as? VoiceItem.LangLabelItem)?.let {
                    holder.bindLocale(it.locale)
                }
            }
            is RecentHeaderViewHolder -> holder.bind()
            is CloneVoiceGuideViewHolder -> holder.bind()
            is CloneVoiceViewHolder -> holder.bind()
            is MultiRoleDialogueViewHolder -> holder.bind(multiRolePanelUiState)
        }
    }
    
    /**
     * Any view type that is not a header constant or LANG_LABEL falls through to the plain voice
     * row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_TYPE_CLONE_VOICE_GUIDE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_voice_select__clone_voice_guide, parent, false)
                CloneVoiceGuideViewHolder(view)
            }
            HEADER_TYPE_RECENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_recent_voice, parent, false)
                RecentHeaderViewHolder(view)
            }
            HEADER_TYPE_CLONE_VOICE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_voice_select__clone_voice, parent, false)
                CloneVoiceViewHolder(view)
            }

            HEADER_TYPE_MULTI_ROLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_voice_multi_role_dialogue, parent, false)
                MultiRoleDialogueViewHolder(view)
            }

            VoiceItemType.LANG_LABEL.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_lang, parent, false)
                LangLabelViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_voice, parent, false)
                VoiceViewHolder(view, listener)
            }
        }
    }

    inner class VoiceViewHolder(
        itemView: View,
        private val listener: VoiceSelectPopupWindow.VoiceItemListener?
    ) : RecyclerView.ViewHolder(itemView) {
        
        private val languageText: TextView = itemView.findViewById(R.id.tv_language_and_sex)
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val checkedIcon: ImageView = itemView.findViewById(R.id.iv_checked)
        private val avatar: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        /**
         * Flow-collection jobs for the playing state and progress of the selected row, held so a
         * rebind or recycle can stop them.
         */
        private var playingJob: Job? = null
        private var progressJob: Job? = null
        /**
         * The lambda given to RowCollectors cancels both jobs; bind also cancels them first, so a
         * recycled row stops collecting the previous voice's flows.
         */
        private val collectors = RowCollectors(itemView) {
            playingJob?.cancel()
            progressJob?.cancel()
        }

        /**
         * Checked state comes from the external selection matched by voiceId, not from
         * selectedVoice. Only the selected row starts collectors, and the others are reset to a
         * stopped, unselected avatar.
         */
        fun bind(item: VoiceItem.BaseVoiceItem) {
            playingJob?.cancel()
            progressJob?.cancel()
            collectors.bound { bind(item) }

            nameText.text = item.voiceName
            itemView.setSafeClickListener {
                onItemClicked(item, it)
            }

            // isSelected
            val isSelected = (selection as? TtsSelection.Voice)?.voiceId == item.voiceId
            // The provider's current playing value is read once so the row is drawn before the
            // first collected emission arrives; a missing provider or state counts as not playing.
            val isPlaying = if (isSelected) {
                stateProvider?.playingState(item)?.value == true
            } else {
                false
            }
            bindCountry(isPlaying, item)

            // 头像选中状态
            avatar.isSelected = isSelected

            // iv_checked: 选中时显示勾选图标
            checkedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            if (isSelected) {
                // Launched in the owner's lifecycleScope, so collection also ends when that
                // lifecycle is destroyed, besides the explicit cancels on rebind.
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    // With no provider the coroutine ends at once and the avatar keeps the state
                    // set above.
                    val stateProvider = stateProvider ?: return@launch
                    stateProvider.playingState(item)?.collect {
                        Logger.debug(TAG, "isPlaying: $it")
                        avatar.setPlaying(it)
                        bindCountry(it, item)
                    }
                }
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    val stateProvider = stateProvider ?: return@launch
                    stateProvider.progressState(item)?.collect { progress ->
                        avatar.setProgress(progress)
                    }
                }
            } else {
                // Unselected rows drop any running collectors and force the avatar out of its
                // playing look, since a recycled view may come from a selected row.
                playingJob?.cancel()
                progressJob?.cancel()
                avatar.setPlaying(false)
                avatar.isSelected = isSelected
            }

            // ImageView: iv_country
            if (item is VoiceItem.LocalVoiceItem) {
                val locale = item.locale
                val flagResId = LocaleUtils.getFlagResId(avatar.context, locale)
                if (LocaleUtils.isValidResId(avatar.context, flagResId)) {
                    avatar.avatarView.setImageDrawable(ContextCompat.getDrawable(avatar.context, flagResId))
                } else {
                    avatar.avatarView.setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                }
            } else {
                ImageLoader.load(
                    itemView.context,
                    CoverImage.CoverUrl(item.remoteAvatarUrl ?: ""),
                    avatar.avatarView,
                    CoverImage.CoverPlaceholder(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            }
        }

        private fun onItemClicked(item: VoiceItem.BaseVoiceItem, view: View) {
            listener?.onVoiceClicked(item)
        }

        private fun bindCountry(isPlaying: Boolean, item: VoiceItem.BaseVoiceItem) {
            languageText.text = item.countryDisplay
        }
    }
    /**
     * Header listing the user's clone voices in a nested vertical list, with an add entry and an
     * optional used-versus-limit count.
     */
    inner class CloneVoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        private val myVoicesRecycler: RecyclerView = itemView.findViewById(R.id.myVoicesRecyclerView)
        private val countText: TextView = itemView.findViewById(R.id.cloneVoiceCountTv)
        private val addVoiceLayout: View = itemView.findViewById(R.id.addCloneVoiceLayout)
        private val myVoicesAdapter: MyVoicesAdapter
        
        init {

            myVoicesRecycler.addDivider(
                itemView.context.resources.getColor(com.solviria.app.core.R.color.reader_common_divider_color),
                orientation = 1,
                includeLast = true,
                dividerSize = itemView.context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0_5),
                marginStart = itemView.context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_18),
            )
            myVoicesRecycler.layoutManager = LinearLayoutManager(itemView.context).apply {
                orientation = RecyclerView.VERTICAL
            }
            // Built once per holder with an empty list; bind supplies the current myVoices on each
            // rebind.
            myVoicesAdapter = MyVoicesAdapter(stateProvider, baseViewModel, lifecycleOwner,listener, listOf())
            myVoicesRecycler.adapter = myVoicesAdapter
        }


        private fun onAddVoiceClicked(view: View) {
            val context = itemView.context
            openCloneVoice(context, isBanner = false)
        }
        
        fun bind() {
            // addVoiceLayout
            addVoiceLayout.setSafeClickListener {
                onAddVoiceClicked(it)
            }
            
            // The limit is looked up from the service on every bind. Int.MAX_VALUE hides the
            // count. Example: two clone voices with a limit of 5 show "(2/5)".
            val maxCloneVoiceCount = ServiceLocator.instance.get(ValneTroService::class.java).maxCount()
            Logger.debug(TAG, "bind: maxCloneVoiceCount=$maxCloneVoiceCount")
            if (maxCloneVoiceCount != Int.MAX_VALUE) {
                countText.visibility = View.VISIBLE
                countText.text = "(${myVoices.size}/${maxCloneVoiceCount})"
            } else {
                countText.visibility = View.GONE
            }

            // The nested adapter gets the current list and the matching selected voice, then
            // redraws in full.
            myVoicesAdapter.voiceItems = myVoices
            myVoicesAdapter.selectedVoice = findSelectedVoice()
            myVoicesAdapter.notifyDataSetChanged()
        }

    }
    
    // ViewHolder: 多角色朗读卡片，承载状态机 UI 与交互回调。
    inner class MultiRoleDialogueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        private val card: View = itemView.findViewById(R.id.multi_role_dialogue_card)
        private val voiceList: RecyclerView = itemView.findViewById(R.id.multi_role_dialogue_voice_list)
        private val planCountText: TextView = itemView.findViewById(R.id.tv_multi_role_dialogue_plan_count)
        private val descText: TextView = itemView.findViewById(R.id.tv_multi_role_dialogue_desc)
        private val loadingText: TextView = itemView.findViewById(R.id.tv_multi_role_dialogue_loading)
        private val loadingProgress: ContentLoadingProgressBar = itemView.findViewById(R.id.pb_multi_role_dialogue_loading)
        private val addRoleLayout: FrameLayout = itemView.findViewById(R.id.addRoleVoiceLayout)
        private val startButton: TextView = itemView.findViewById(R.id.btn_multi_role_dialogue_start)
        
        /**
         * progressValue is the last percentage drawn. While parsing it only moves forward, and it
         * drops back to 0 whenever the card leaves the Parsing state.
         */
        private var progressAnimator: ValueAnimator? = null
        private var progressValue = 0
        /**
         * Plan rows built by buildVoicePlanItems; taps and the more button go back through
         * onPlanSelected and onPlanMore to multiRoleListener.
         */
        private val dialogueAdapter = MultiRoleDialogueVoiceAdapter(
            items = emptyList(),
            stateProvider = stateProvider,
            lifecycleOwner = lifecycleOwner,
            onItemClick = { onPlanSelected(it) },
            onMoreClick = { item, view -> onPlanMore(item, view) }
        )
        
        init {
            voiceList.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.VERTICAL, false)
            voiceList.adapter = dialogueAdapter
            addRoleLayout.setSafeClickListener {
                onCreateRoleClicked(it)
            }
        }
        
        /**
         * Never animates backwards: a target at or below the current value just redraws the
         * current value. Duration is 25 ms per point, clamped to 180–800 ms. Example: 20→60 gives
         * 1000, so 800 ms; 40→44 gives 100, so 180 ms.
         */
        private fun animateProgress(target: Int) {
            val clamped = target.coerceIn(0, 100)
            if (clamped <= progressValue) {
                showProgress(progressValue)
                return
            }
            progressAnimator?.cancel()
            progressAnimator = ValueAnimator.ofInt(progressValue, clamped).apply {
                val distance = clamped - progressValue
                duration = (distance * 25L).coerceIn(180L, 800L)
                interpolator = DecelerateInterpolator()
                addUpdateListener { animator -> showProgress(animator.animatedValue as Int) }
                start()
            }
        }
        
        /**
         * Asks the listener to open plan configuration in CREATE mode for a ROLES plan.
         */
        private fun onCreateRoleClicked(view: View) {
            multiRoleListener?.onEvent(MultiRolePanelEvent.Config(MultiRolePanelEvent.ConfigMode.CREATE, MultiRolePlanType.ROLES))
        }
        
        /**
         * The state is the one captured when bind set the click handler. Error sends Retry, and
         * every other state sends Start.
         */
        private fun onStartClicked(state: MultiRolePanelUiState, view: View) {
            val event = when (state) {
                is MultiRolePanelUiState.Error -> MultiRolePanelEvent.Retry
                else -> MultiRolePanelEvent.Start
            }
            Logger.info(TAG, "multi role start/retry clicked: event=${event::class.simpleName}")
            multiRoleListener?.onEvent(event)
        }

        /**
         * Idle and Ready show the plan list and hide the intro card. Every other state shows the
         * card, and Parsing swaps its description and button for the loading text and bar.
         */
        private fun bindUiState(state: MultiRolePanelUiState) {
            val isParsing = state is MultiRolePanelUiState.Parsing
            val isReady = state is MultiRolePanelUiState.Ready
            val showList = state is MultiRolePanelUiState.Idle || isReady
            // Read before the visibility changes below, so it tells whether the loading row was
            // already showing from the previous bind.
            val wasLoading = loadingText.visibility == View.VISIBLE
           
            // The button label follows parseStatus rather than the state's type, so any state
            // whose status is FAILED shows the retry text.
            val currentStartRes = if (state.parseStatus == MultiRoleParseStatus.FAILED) {
                com.solviria.app.resource.R.string.str_multi_role_retry
            } else {
                com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_start
            }

            card.visibility = if (showList) View.GONE else View.VISIBLE
            voiceList.visibility = if (showList) View.VISIBLE else View.GONE

            // Counts shown as "existing/total". Example: a smart plan, two custom plans and
            // totalPlanCount 5 give existing 3 and total 6, and the add row stays visible because
            // 2 < 5. A negative totalPlanCount is treated as 0.
            val totalPlansCount = state.totalPlanCount.coerceAtLeast(0)
            val existingCount = (if(state.smartPlan != null) 1  else 0) + state.customPlans.size
            val totalCount = totalPlansCount + (if(state.smartPlan != null) 1  else 0)
            
            planCountText.visibility = if (showList) View.VISIBLE else View.GONE
            if (showList) {
                planCountText.text = itemView.context.getString(
                    com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_plan_count,
                    existingCount, totalCount
                )
            }

            addRoleLayout.visibility = if (showList && state.customPlans.size < totalPlansCount) View.VISIBLE else View.GONE

            descText.visibility = if (isParsing) View.GONE else View.VISIBLE
            startButton.visibility = if (isParsing) View.GONE else View.VISIBLE
            startButton.text = itemView.context.getString(currentStartRes)
            
            loadingText.visibility = if (isParsing) View.VISIBLE else View.GONE
            loadingProgress.visibility = if (isParsing) View.VISIBLE else View.GONE
            
            // A missing progress is treated as 0 and passed on together with the parsing stage.
            if (isParsing) {
                val parsingState = state as MultiRolePanelUiState.Parsing
                val target = parsingState.progress ?: 0
                updateProgress(target, parsingState.stage, wasLoading)
                loadingProgress.show()
            } else {
                // Leaving Parsing stops any animation and resets the bar to 0, so the next parse
                // starts from an empty bar.
                progressAnimator?.cancel()
                progressAnimator = null
                progressValue = 0
                showProgress(progressValue)
                loadingProgress.hide()
            }


            descText.text = itemView.context.getString(com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_desc)
        }
        
        /**
         * The plan adapter is redrawn only when the rebuilt list differs from its current one. The
         * start handler is replaced on every bind so it captures the newest state.
         */
        fun bind(state: MultiRolePanelUiState) {
            val selectedPlanId = (selection as? TtsSelection.Plan)?.planId
            Logger.debug(
                TAG,
                "MultiRoleDialogueViewHolder.bind: state=${state::class.simpleName}, " +
                    "selectedPlan=$selectedPlanId, smart=${state.smartPlan != null}, " +
                    "customCount=${state.customPlans.size}"
            )
            val nextItems = buildVoicePlanItems(state)
            
            if (dialogueAdapter.items != nextItems) {
                dialogueAdapter.items = nextItems
                dialogueAdapter.notifyDataSetChanged()
            }

            bindUiState(state)
            startButton.setSafeClickListener {
                onStartClicked(state, it)
            }
        }

        /**
         * The smart plan, if any, comes first, followed by custom plans in their given order. Each
         * item is marked selected when the selection is a Plan with the same planId.
         */
        private fun buildVoicePlanItems(state: MultiRolePanelUiState): List<MultiRoleVoiceItem> {
            val selectedPlanId = (selection as? TtsSelection.Plan)?.planId
            val items = mutableListOf<MultiRoleVoiceItem>()
            state.smartPlan?.let { items += toPlanItem(it, selectedPlanId) }
            state.customPlans.forEach { items += toPlanItem(it, selectedPlanId) }
            Logger.debug(
                TAG,
                "buildVoicePlanItems: selectedId=$selectedPlanId, itemCount=${items.size}"
            )
            return items
        }
        
        /** 更新进度条，当解析完成时跳过动画直接显示 100%。 */
        private fun updateProgress(target: Int, stage: MultiRolePanelParsingStage, wasLoading: Boolean) {
            val clamped = target.coerceIn(0, 100)
            // Jumps straight to the value without animating only when the loading row was hidden
            // before this bind, the stage is RefreshingPlans and the target is 100. Example: a
            // first bind at 100 during RefreshingPlans shows 100 at once, while 30 then 60
            // animates.
            val parsingJustCompleted = !wasLoading && stage == MultiRolePanelParsingStage.RefreshingPlans && clamped == 100
            if (parsingJustCompleted) {
                progressAnimator?.cancel()
                progressAnimator = null
                showProgress(clamped)
                return
            }
            animateProgress(clamped)
        }
        
        /**
         * The avatar comes from PlanAvatarResolver using multiRoleVoices, and plans of type CUSTOM
         * are flagged as custom.
         */
        private fun toPlanItem(plan: MultiRoleVoicePlanSummary, selectedId: String?): MultiRoleVoiceItem {
            return MultiRoleVoiceItem(
                planType = plan.planType,
                planId = plan.planId,
                name = plan.name,
                iconUrl = PlanAvatarResolver.resolveAvatar(plan, multiRoleVoices),
                isSelected = selectedId == plan.planId,
                isCustom = plan.planType == MultiRolePlanType.CUSTOM
            )
        }
        
        private fun showProgress(value: Int) {
            // Every animation frame stores its value here, so animateProgress compares a new
            // target against what is on screen, even mid-animation.
            progressValue = value.coerceIn(0, 100)
            loadingText.text = itemView.context.getString(
                com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_loading,
                progressValue
            )
            loadingProgress.progress = progressValue
        }
        
        private fun onPlanSelected(item: MultiRoleVoiceItem) {
                // Items without a type or id, or with a blank id, send no event.
                val planType = item.planType ?: return
                val planId = item.planId ?: return
                if (planId.isNotBlank()) {
                    multiRoleListener?.onEvent(MultiRolePanelEvent.PlanSelected(planType, planId))
                }
            
        }
        
        private fun onPlanMore(item: MultiRoleVoiceItem, anchor: View) {
            multiRoleListener?.onItemMenu(item, anchor)
        }
        
    }
    
    /** Header：最近使用与推荐，内部复用两个 RecyclerView。 */
    inner class RecentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val recentRecycler: RecyclerView = view.findViewById(R.id.recycler_recent)
        private val recentLayout: View = view.findViewById(R.id.ll_recent)
        private val recommendRecycler: RecyclerView = view.findViewById(R.id.recycler_recommend)
        private val recommendLayout: View = view.findViewById(R.id.ll_recommend)
        
        /**
         * Recent voices scroll horizontally with 10 dp spacing, and recommended voices sit in a
         * three-column grid.
         */
        init {
            val dp10 = view.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
            recentRecycler.addItemDecoration(SpaceItemDecoration(dp10, 0))
            recentRecycler.layoutManager = LinearLayoutManager(itemView.context).apply {
                orientation = RecyclerView.HORIZONTAL
            }
            recommendRecycler.layoutManager =
                GridLayoutManager(itemView.context, 3, GridLayoutManager.VERTICAL, false)
        }
        
        /**
         * New nested adapters are built on each bind from the current lists and matching
         * selection. Empty lists hide their section, and recommendations are also hidden while
         * recommendVisible is false.
         */
        fun bind() {
            if (recentVoices.isEmpty()) {
                recentLayout.visibility = View.GONE
            } else {
                recentLayout.visibility = View.VISIBLE
                recentRecycler.adapter = RecentVoiceAdapter(stateProvider, lifecycleOwner, listener, recentVoices).apply {
                    selectedVoice = findSelectedVoice()
                }
            }
            
            if (recommendVoices.isEmpty() || !recommendVisible) {
                recommendLayout.visibility = View.GONE
            } else {
                recommendLayout.visibility = View.VISIBLE
                recommendRecycler.adapter = RecommendVoiceAdapter(stateProvider, lifecycleOwner, listener, recommendVoices).apply {
                    selectedVoice = findSelectedVoice()
                }
            }
        }

    }
    
    inner class CloneVoiceGuideViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {


        /**
         * The guide card opens clone-voice creation with isBanner true, which sets the analytics
         * type to "banner".
         */
        fun bind() {
            itemView.setSafeClickListener {
                onGuideClicked(it)
            }
        }
        private fun onGuideClicked(v: View) {
            openCloneVoice(itemView.context, true)
        }
    }

    /**
     * Not an inner class because it reads no adapter state.
     */
    class LangLabelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val tvLang = itemView.findViewById<TextView>(R.id.tv_lang)
        fun bindLocale(l: Locale?) {
            if (l != null) {
                // The locale's name is shown in its own language. Example: Locale.FRENCH gives
                // "français". A null locale leaves the previous text in place.
                tvLang.text = l.getDisplayName(l)
            }
        }
    }

    /**
     * Logs the create-voice click with its entry type, then opens the clone-voice service with the
     * current night-mode flag. The trailing lambda handed to open calls onVoiceLimitReached.
     */
    private fun openCloneVoice(context: Context, isBanner: Boolean) {
        Reader.emitAnalytics(ReaderEvent("Voice_Click_CreateVoice", mapOf("type" to if (isBanner) "banner" else "list")))
        val service = ServiceLocator.instance.get(ValneTroService::class.java)
        val isNight = Reader.getNightModeState().value
        service.open(lifecycleOwner, context, ValneTroParams(isNight = isNight)) {
            onVoiceLimitReached()
        }
    }

    private fun onVoiceLimitReached() {
        Reader.emitAnalytics(AnalyticsEvent("Voice_Show_VoiceLimitReached"))
    }
    

    
    /** 根据克隆列表是否为空切换头部顺序（空列表展示引导卡片）。 */
    private fun refreshHeaderTypes() {
        // Header order is: guide (only with no clone voices), recent (always present), multi-role
        // (only while entryVisible) and clone (only with clone voices). Example: two clone voices
        // with the entry visible give [2, 4, 3].
        val types = mutableListOf<Int>()
        val myVoiceIsEmpty = myVoices.isEmpty()
        if (myVoiceIsEmpty) {
            types.add(HEADER_TYPE_CLONE_VOICE_GUIDE)
        }
            //最近使用和推荐声音
        types.add(HEADER_TYPE_RECENT)
            //多角色朗读
        if (multiRolePanelUiState.entryVisible) {
            types.add(HEADER_TYPE_MULTI_ROLE)
        }
            //克隆音色
        if (!myVoiceIsEmpty) {
            types.add(HEADER_TYPE_CLONE_VOICE)
        }
        headerTypes = types
    }
    
    private val cloneVoiceIndex: Int
        get() = headerTypes.indexOf(HEADER_TYPE_CLONE_VOICE)
    
    private val recentHeaderIndex: Int
        get() = headerTypes.indexOf(HEADER_TYPE_RECENT)
    
    /**
     * Index lookups use item equality. Both the old and the new voice rows are rebound at their
     * offset positions, along with the recent and clone headers, whose nested adapters receive
     * selectedVoice through findSelectedVoice.
     */
    fun selectVoice(item: VoiceItem?) {
        val oldIndex = voiceItems.indexOf(selectedVoice)
        // 更新选中的音色
        selectedVoice = item
        val newIndex = voiceItems.indexOf(selectedVoice)

        if (newIndex != -1) {
            notifyItemChanged(newIndex + headerTypes.size)
        }
        if (oldIndex != -1) {
            notifyItemChanged(oldIndex + headerTypes.size)
        }

        val recent = recentHeaderIndex
        if (recent >= 0) {
            notifyItemChanged(recent)
        }
        val clone = cloneVoiceIndex
        if (clone >= 0) {
            notifyItemChanged(clone)
        }
    }

    /**
     * Only the recent header row, which also holds the recommended voices, is rebound.
     */
    fun setRecommendVisibleFlag(show: Boolean) {
        this.recommendVisible = show
        refreshRecommendHeader()
    }

    /**
     * recentHeaderIndex is never -1, because refreshHeaderTypes always includes the recent header.
     */
    fun refreshRecommendHeader() {
        val recent = recentHeaderIndex
        notifyItemChanged(recent)
    }

    fun refreshRecentHeader() {
        val recent = recentHeaderIndex
        notifyItemChanged(recent)
    }

    /**
     * 多角色面板的点击回调。
     */
    interface MultiRoleListener {
        /**
         * Receives start, retry, create and plan-selected actions from the multi-role card.
         */
        fun onEvent(event: MultiRolePanelEvent)
        /**
         * Called from a plan row's more button with that row's view as the anchor.
         */
        fun onItemMenu(item: MultiRoleVoiceItem, anchor: View)
    }

    // The voice panel's names for the calls above.
    @JvmName("applyListener")
    fun setListener(listener: VoiceSelectPopupWindow.VoiceItemListener?) {
        // Same assignment the generated property setter performs.
        this.listener = listener
    }

    /**
     * JvmName gives this function a JVM name distinct from the setter generated for the
     * multiRoleListener property, which would otherwise share the signature.
     */
    @JvmName("applyMultiRoleListener")
    fun setMultiRoleListener(listener: MultiRoleListener?) {
        multiRoleListener = listener
    }

    /**
     * The remaining members are alias entry points that forward to the update and select methods
     * above.
     */
    fun setRecommendVisible(show: Boolean) = setRecommendVisibleFlag(show)

    fun selectItem(item: VoiceItem?) = selectVoice(item)

    fun submitMultiRoleUiState(uiState: MultiRolePanelUiState) = updateMultiRolePanelUiState(uiState)

    fun submitExpandState(selection: TtsSelection) = updateSelection(selection)

    /**
     * Only the recent header rebinds, because the header set does not depend on recent voices.
     */
    fun submitRecentVoices(voices: List<VoiceItem>) {
        recentVoices = voices
        refreshRecentHeader()
    }

    // Clone voices decide between the guide card and the "my voices" header.
    fun submitCloneVoices(voices: List<VoiceItem.CloneVoiceItem>) = submitMyVoiceList(voices)

    /**
     * Equal lists return early. Otherwise the myVoices setter rebuilds the headers, and a full
     * refresh follows because the header count or order may change, for example from [guide,
     * recent] to [recent, clone].
     */
    fun submitMyVoiceList(voices: List<VoiceItem>) {
        if (myVoices == voices) return
        myVoices = voices
        notifyDataSetChanged()
    }

    fun submitMultiRolePlans(voices: List<VoiceItem>) = updateMultiRoleVoices(voices)

    /**
     * Stored only to detect a change; none of the bind code reads it.
     */
    private var offlineEngineState: TtsUiState? = null

    // The device voices' rows are redrawn once the offline engine reports its list.
    fun submitInitOfflineEngine(state: TtsUiState) {
        // Repeated equal states are skipped; any new state redraws every row.
        if (offlineEngineState == state) return
        offlineEngineState = state
        notifyDataSetChanged()
    }

    /**
     * The full list is replaced and every row redrawn, since positions after the headers map
     * straight into this list.
     */
    fun submitVoiceDownloadUiState(voices: List<VoiceItem>) {
        voiceItems = voices
        notifyDataSetChanged()
    }
}
