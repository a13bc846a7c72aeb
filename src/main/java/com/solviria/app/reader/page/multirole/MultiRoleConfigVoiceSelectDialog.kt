/*
 * A bottom-anchored dialog for choosing one voice for the role named `roleName`. It has two pages
 * that slide inside `flContainerD`: a voice page and a language page. The voice page shows the
 * voices from `cloneVoicesState` in a horizontal list and the locale-filtered remote voices in a
 * three-column grid. The language page lists locales from the shared view model. Lists are filled
 * once from the view model's current values, then refreshed from its flows while the dialog is
 * started. Tapping a voice stores it in `selectedVoice`, starts an audio preview and pushes the
 * selection and playback state into both voice adapters, which redraw only the affected rows
 * through `PreviewPayload`. Confirm passes the stored voice to `onVoiceSelected` and dismisses.
 */
package com.solviria.app.reader.page.multirole

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsEvent
import analytics.ReaderEvent
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.extensions.setOnSafeClick as setSafeClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleGender
import com.solviria.app.reader.tts.manager.AudioPreviewManager
import com.solviria.app.reader.widget.voice.VoiceAvatar
import app.reader.databinding.VipDialogBinding
import telsaria.TelsaRiaData
import image.CoverImage
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * `selectedVoice` starts as the caller's preselected voice and is replaced on every tap.
 * `onVoiceSelected` runs only from confirm, and only when a voice is set.
 */
class MultiRoleConfigVoiceSelectDialog(
    private val roleName: String,
    private var selectedVoice: VoiceItem.BaseVoiceItem?,
    private val onVoiceSelected: (VoiceItem.BaseVoiceItem) -> Unit
) : BaseBindingDialog<VipDialogBinding>() {

    /**
     * Which page is settled on screen. It changes only when a slide finishes, never while one is
     * running.
     */
    private enum class SelectorPage {
        VOICE,
        LANGUAGE
    }

    /**
     * The cast ties the dialog to `MultiRoleDialogueConfigActivity`. Shown from any other
     * activity, the first access throws `ClassCastException`. The view model is the activity's
     * own, so locale and voice state are shared with it.
     */
    private val viewModel: MultiRoleDialogueConfigViewModel by lazy {
        (requireActivity() as MultiRoleDialogueConfigActivity).getViewModel2()
    }
    /**
     * Created on first use. Playback callbacks are posted to the root view so adapter updates run
     * on the UI thread. Any access forces creation, including the `stopPreview` call in
     * `onDestroyView`.
     */
    private val audioPreviewManager by lazy {
        AudioPreviewManager(
            context = requireContext().applicationContext,
            scope = lifecycleScope,
            playbackSpeed = 2.0f,
            onPlaybackStateChanged = { isPlaying, progress ->
                binding.root.post {
                    updatePlaybackState(isPlaying, progress)
                }
            }
        )
    }
    /**
     * Id of the voice most recently previewed. It is set even when that voice has no preview URL,
     * so the adapters know which row to reset.
     */
    private var previewVoiceId: String? = null
    /**
     * Null is allowed. It makes the header fall back to a generic string and asks for remote
     * voices with a null locale.
     */
    private var currentLocale: Locale? = Locale.getDefault()
    private var selectorPage: SelectorPage = SelectorPage.VOICE
    /**
     * True from the start of a slide until its end action. It makes the page-switch requests
     * ignore taps mid-transition.
     */
    private var animating: Boolean = false
    /**
     * All three adapters are created with the dialog and call back into it through method
     * references.
     */
    private val myVoicesAdapter = MyVoicesAdapter2(this::selectVoice)
    private val publicVoicesAdapter = PublicVoicesAdapter(this::selectVoice)
    private val languageAdapter = LanguageAdapter(this::selectLanguage)

    override fun getLayoutId(): Int = R.layout.popup_multi_role_voice_selector

    override fun getTelsaRiaData(): TelsaRiaData {
        return TelsaRiaData(
            support = true,
            gestureView = R.id.gestureRootView,
            blockGestureViews = listOf(R.id.nsvVoiceContent, R.id.rvLanguages)
        )
    }

    override fun setupDialogWindow() {
        // 全屏背景 + 系统导航色对齐
        setStyle(STYLE_NORMAL, com.solviria.app.core.R.style.BottomDialogStyle)
        isCancelable = true
        dialog?.window?.apply {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            // The navigation bar colour set below only takes effect when the window draws system
            // bar backgrounds and translucent navigation is off. That is why these two flags are
            // set and cleared first.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            navigationBarColor = ContextCompat.getColor(requireContext(), R.color.reader_color_dialog_bg)
        }
    }

    /**
     * Gravity and window animations are reapplied on every start, once the dialog window exists.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun isCancelableOnOutsideTouch(): Boolean = true

    override fun initViews() {}

    /**
     * The locale is reset to the device default each time and handed to the view model before
     * `prepareVoiceSelectorData`. The adapters are attached before the lists are submitted. The
     * current values are loaded synchronously so the lists are filled before the collectors
     * deliver their first value.
     */
    override fun initData() {
        currentLocale = Locale.getDefault()
        viewModel.setSelectedLocale(currentLocale)
        viewModel.prepareVoiceSelectorData()
        setupSelectorViews()
        loadInitialLists()
        collectVoiceData()
        collectLanguageData()
    }

    override fun onDestroyView() {
        audioPreviewManager.stopPreview()
        super.onDestroyView()
    }

    private fun setupSelectorViews() {
        binding.tvAction.text = getString(
            com.solviria.app.resource.R.string.str_multi_role_voice_selector_title,
            roleName
        )

        binding.layoutPopupRoot.setSafeClickListener {
            onCloseClick(it)
        }

        // This listener does nothing, but it makes the content area consume its own taps. Only
        // taps outside it reach the root listener that dismisses.
        binding.clContentA.setOnClickListener {
            onEmptyClick(it)
        }

        binding.layoutLanguage.setSafeClickListener {
            onLanguageEntryClick(it)
        }

        binding.layoutLanguageBack.setSafeClickListener {
            onLanguageBackClick(it)
        }

        binding.btnConfirmVoice.setSafeClickListener {
            onConfirmClick(it)
        }

        // The voices from `cloneVoicesState` scroll horizontally, remote voices fill a 3-column
        // grid, and `rvTop` holds the vertical language list.
        binding.rvMyVoices.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.HORIZONTAL,
            false
        )
        binding.rvMyVoices.adapter = myVoicesAdapter

        binding.rvBottom.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvBottom.adapter = publicVoicesAdapter

        binding.rvTop.layoutManager = LinearLayoutManager(requireContext())
        binding.rvTop.adapter = languageAdapter

        // The container width is zero before layout. Posting waits for a measured width, so the
        // language page starts exactly one container width off to the right.
        binding.flContainerD.post {
            initLanguagePagePosition()
        }
        updateLanguageLabel()
        refreshSelection()
    }

    /**
     * The public grid is first filled from `getRemoteVoicesByLocale(currentLocale)`, not from
     * `publicVoicesState`. Any later emission of that flow replaces it. `refreshSelection` runs
     * after the submits so the preselected voice is marked.
     */
    private fun loadInitialLists() {
        val myVoices = viewModel.cloneVoicesState.value
        myVoicesAdapter.submitList(myVoices)
        updateMyVoicesVisibility(myVoices)

        publicVoicesAdapter.submitList(
            viewModel.getRemoteVoicesByLocale(currentLocale)
        )

        val locales = viewModel.localesState.value
        languageAdapter.submitList(locales)
        languageAdapter.updateSelectedLocale(currentLocale)
        scrollToCurrentLanguage(locales)
        refreshSelection()
    }

    /**
     * Each flow gets its own coroutine so neither waits on the other. `repeatOnLifecycle` stops
     * collecting when the dialog stops and restarts it on the next start.
     */
    private fun collectVoiceData() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.cloneVoicesState.collectLatest { myVoices ->
                    myVoicesAdapter.submitList(myVoices)
                    updateMyVoicesVisibility(myVoices)
                    refreshSelection()
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.publicVoicesState.collectLatest { publicVoices ->
                    publicVoicesAdapter.submitList(publicVoices)
                    refreshSelection()
                }
            }
        }
    }

    /**
     * A new locale list can put the current language at another index. So the selection is
     * reapplied and the list scrolled again on every emission.
     */
    private fun collectLanguageData() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.localesState.collectLatest { locales ->
                    languageAdapter.submitList(locales)
                    languageAdapter.updateSelectedLocale(currentLocale)
                    scrollToCurrentLanguage(locales)
                }
            }
        }
    }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        dismiss()
    }

    private fun onEmptyClick(@Suppress("UNUSED_PARAMETER") view: View) {}

    private fun onLanguageEntryClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showLanguagePage()
    }

    private fun onLanguageBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showVoicePage()
    }

    /**
     * With no voice selected, confirm only dismisses and the callback is not called.
     */
    private fun onConfirmClick(@Suppress("UNUSED_PARAMETER") view: View) {
        selectedVoice?.let(onVoiceSelected)
        dismiss()
    }

    private fun initLanguagePagePosition() {
        binding.layoutLanguagePage.translationX = binding.flContainerD.width.toFloat()
    }

    // 主页 ↔ 语言页 平移动画，容器宽度决定过渡距离
    private fun animatePage(showLanguagePage: Boolean) {
        // Before layout the width is 0, so the call reposts itself until a width exists. Example
        // with width 1080, going to the language page: the voice page moves from 0 to -1080 and
        // the language page from 1080 to 0. Going back, the voice page moves from -1080 to 0 and
        // the language page from 0 to 1080.
        val containerWidth = binding.flContainerD.width.toFloat()
        if (containerWidth <= 0f) {
            binding.flContainerD.post { animatePage(showLanguagePage) }
            return
        }
        animating = true
        // Any running slide is cancelled and both pages are placed at their start positions. A
        // reversed request therefore starts from a known layout, not a half-finished one.
        binding.layoutVoicePage.animate().cancel()
        binding.layoutLanguagePage.animate().cancel()
        binding.layoutVoicePage.visibility = View.VISIBLE
        binding.layoutLanguagePage.visibility = View.VISIBLE
        binding.layoutVoicePage.translationX = if (showLanguagePage) 0f else -containerWidth
        binding.layoutLanguagePage.translationX = if (showLanguagePage) containerWidth else 0f
        val mainTarget = if (showLanguagePage) -containerWidth else 0f
        val langTarget = if (showLanguagePage) 0f else containerWidth
        binding.layoutVoicePage.animate().translationX(mainTarget).setDuration(220).start()
        // Both animations last 220 ms. Only the language page's end action settles the state, and
        // it stands in for both.
        binding.layoutLanguagePage.animate().translationX(langTarget).setDuration(220)
            .withEndAction { onPageSwitchEnd(showLanguagePage) }
            .start()
    }

    /**
     * Hides the page now off-screen and clears `animating`, which allows the next switch.
     */
    private fun onPageSwitchEnd(showLanguagePage: Boolean) {
        selectorPage = if (showLanguagePage) SelectorPage.LANGUAGE else SelectorPage.VOICE
        binding.layoutVoicePage.visibility = if (selectorPage == SelectorPage.VOICE) View.VISIBLE else View.GONE
        binding.layoutLanguagePage.visibility = if (selectorPage == SelectorPage.LANGUAGE) View.VISIBLE else View.GONE
        animating = false
    }

    /**
     * The analytics event fires only when a slide actually starts. A repeated tap or a tap
     * mid-slide returns before it.
     */
    private fun showLanguagePage() {
        if (selectorPage == SelectorPage.LANGUAGE || animating) return
        Reader.emitAnalytics(AnalyticsEvent("Voice_Show_LanguagePage"))
        animatePage(true)
    }

    private fun showVoicePage() {
        if (selectorPage == SelectorPage.VOICE || animating) return
        animatePage(false)
    }

    /**
     * The locale is applied before sliding back. It takes effect even if `showVoicePage` returns
     * early because a slide is running.
     */
    private fun selectLanguage(locale: Locale) {
        Reader.emitAnalytics(
            ReaderEvent(
                eventName = "Voice_Click_SelectLanguage",
                eventParams = mapOf("selected_language" to locale.language)
            )
        )
        applyLocale(locale)
        showVoicePage()
    }

    /**
     * `currentLocale` must be set first because `updateLanguageLabel` reads it. The public grid is
     * replaced with the new locale's voices. `selectedVoice` is kept even if it no longer appears
     * in either list, so confirm still returns it.
     */
    fun applyLocale(locale: Locale?) {
        currentLocale = locale
        viewModel.setSelectedLocale(locale)
        updateLanguageLabel()
        languageAdapter.updateSelectedLocale(locale)
        publicVoicesAdapter.submitList(viewModel.getRemoteVoicesByLocale(locale))
        refreshSelection()
    }

    /**
     * The language name is given in its own language; for example, French shows as "français". A
     * null locale shows the generic language string.
     */
    private fun updateLanguageLabel() {
        val locale = currentLocale
        binding.tvHeader.text = locale?.let { it.getDisplayLanguage(it) }
            ?: getString(com.solviria.app.resource.R.string.str_reader_language)
    }

    /**
     * Both adapters rebind fully through `notifyDataSetChanged`, so every visible row redraws its
     * checked state.
     */
    private fun refreshSelection() {
        myVoicesAdapter.setSelectedVoice(selectedVoice)
        publicVoicesAdapter.setSelectedVoice(selectedVoice)
    }

    /**
     * An empty list hides both the label and the horizontal list, not just the list.
     */
    private fun updateMyVoicesVisibility(myVoices: List<VoiceItem.BaseVoiceItem>) {
        val hasMyVoices = myVoices.isNotEmpty()
        binding.tvMyVoicesLabel.isVisible = hasMyVoices
        binding.rvMyVoices.isVisible = hasMyVoices
    }

    /**
     * Every tap, including a repeated tap on the current voice, restarts the preview and redraws
     * the selection.
     */
    private fun selectVoice(voice: VoiceItem.BaseVoiceItem) {
        selectedVoice = voice
        playVoicePreview(voice)
        refreshSelection()
    }

    /**
     * The id is recorded before the URL check so a voice without a URL still becomes the target
     * that gets reset. When a URL exists, the rows show playing at progress 0 before the manager
     * reports anything.
     */
    private fun playVoicePreview(voice: VoiceItem.BaseVoiceItem) {
        val previewUrl = voice.remotePreviewUrl
        previewVoiceId = voice.voiceId
        if (previewUrl.isNullOrEmpty()) {
            audioPreviewManager.stopPlayback()
            updatePlaybackState(isPlaying = false, progress = 0f)
            return
        }
        updatePlaybackState(isPlaying = true, progress = 0f)
        audioPreviewManager.playPreview(previewUrl)
    }

    /**
     * Both adapters receive every update. Each one ignores an id that is not in its own list.
     */
    private fun updatePlaybackState(isPlaying: Boolean, progress: Float) {
        myVoicesAdapter.updatePlayback(previewVoiceId, isPlaying, progress)
        publicVoicesAdapter.updatePlayback(previewVoiceId, isPlaying, progress)
    }

    /**
     * Only the language code is compared, ignoring case and country. For example, a current
     * `en_US` scrolls to the first entry whose language is `en`. A null locale is compared as an
     * empty string.
     */
    private fun scrollToCurrentLanguage(locales: List<Locale>) {
        val currentLanguage = currentLocale?.language.orEmpty()
        val index = locales.indexOfFirst { it.language.equals(currentLanguage, ignoreCase = true) }
        if (index >= 0) {
            binding.rvTop.scrollToPosition(index)
        }
    }

    /**
     * Holds the selection and the single preview target shared by all rows of one list. Subclasses
     * only inflate rows and fill their own text views.
     */
    private abstract class BaseVoiceAdapter<VH : RecyclerView.ViewHolder>(
        private val onVoiceSelected: (VoiceItem.BaseVoiceItem) -> Unit
    ) : ListAdapter<VoiceItem.BaseVoiceItem, VH>(voiceDiffCallback) {

        private var selectedVoice: VoiceItem.BaseVoiceItem? = null
        private var playingVoiceId: String? = null
        private var playing: Boolean = false
        private var playbackProgress: Float = 0f

        /**
         * The avatar shows playing only when the row is selected, is the preview target and
         * playback is on. It shows progress whenever the row is selected and is the target. The
         * click listener is reset on each bind so a recycled row reports its current voice. A null
         * avatar URL is loaded as an empty string.
         */
        protected fun bindItemCommon(
            itemView: View,
            voice: VoiceItem.BaseVoiceItem,
            avatarView: VoiceAvatar,
            checkedView: ImageView
        ) {
            val isSelected = selectedVoice?.voiceId == voice.voiceId
            val isPlaying = playingVoiceId == voice.voiceId
            itemView.contentDescription = voice.voiceName
            itemView.setSafeClickListener {
                onItemClick(voice)
            }
            avatarView.isSelected = isSelected
            avatarView.setPlaying(isSelected && isPlaying && playing)
            avatarView.setProgress(if (isSelected && isPlaying) playbackProgress else 0f)
            checkedView.isVisible = isSelected
            ImageLoader.load(
                context = itemView.context,
                imageData = CoverImage.CoverUrl(voice.remoteAvatarUrl.orEmpty()),
                imageView = avatarView.getAvatarView(),
                placeholderOptions = CoverImage.CoverPlaceholder(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
            )
        }

        /**
         * Falls back to the upper-cased language code when the locale has no country. For example,
         * `en_US` gives "US" and plain `ja` gives "JA".
         */
        protected fun getLocaleCountry(voice: VoiceItem.BaseVoiceItem): String {
            return voice.locale.country.ifBlank {
                voice.locale.language.uppercase(Locale.US)
            }
        }

        /**
         * Only `RemoteVoiceItem` carries a gender. Other items pass an empty string to
         * `fromValue`, and `UNKNOWN` yields an empty label.
         */
        protected fun getGenderLabel(itemView: View, voice: VoiceItem.BaseVoiceItem): String {
            return when (MultiRoleGender.fromValue((voice as? VoiceItem.RemoteVoiceItem)?.remoteVoice?.gender.orEmpty())) {
                MultiRoleGender.MALE -> itemView.context.getString(com.solviria.app.resource.R.string.str_reader_male)
                MultiRoleGender.FEMALE -> itemView.context.getString(com.solviria.app.resource.R.string.str_reader_female)
                MultiRoleGender.UNKNOWN -> ""
            }
        }

        /**
         * This is the payload path. The playing flag is touched only when `playingChanged` is
         * true, while progress is rewritten on every call.
         */
        protected fun bindPlayback(voice: VoiceItem.BaseVoiceItem, avatarView: VoiceAvatar, playingChanged: Boolean) {
            val isPlaying = playingVoiceId == voice.voiceId
            val isSelected = selectedVoice?.voiceId == voice.voiceId
            if (playingChanged) {
                avatarView.setPlaying(isSelected && isPlaying && playing)
            }
            avatarView.setProgress(if (isSelected && isPlaying) playbackProgress else 0f)
        }

        /**
         * `playingChanged` is true when the target changes, when the play flag flips, or whenever
         * playback is off. Example: two ticks for "a" while playing give false, so only progress
         * redraws. Switching "a" to "b" notifies "a" with true, so it stops and drops to 0, and
         * then notifies "b".
         */
        fun updatePlayback(voiceId: String?, isPlaying: Boolean, progress: Float) {
            val previousVoiceId = playingVoiceId
            val playingChanged = previousVoiceId != voiceId || playing != isPlaying || !isPlaying
            playingVoiceId = voiceId
            playing = isPlaying
            playbackProgress = progress
            if (previousVoiceId != voiceId) {
                notifyPlaybackChanged(previousVoiceId, playingChanged = true)
            }
            notifyPlaybackChanged(voiceId, playingChanged)
        }

        /**
         * Rebinds the whole list because both the old and the new selected rows must redraw.
         */
        fun setSelectedVoice(voice: VoiceItem.BaseVoiceItem?) {
            selectedVoice = voice
            notifyDataSetChanged()
        }

        fun getSelectedVoice(): VoiceItem.BaseVoiceItem? = selectedVoice

        private fun onItemClick(voice: VoiceItem.BaseVoiceItem) {
            onVoiceSelected(voice)
        }

        /**
         * Null or empty ids and ids missing from this adapter's list are skipped. The payload
         * makes the subclass redraw only the avatar, not the whole row.
         */
        private fun notifyPlaybackChanged(voiceId: String?, playingChanged: Boolean) {
            if (voiceId.isNullOrEmpty()) return
            val index = currentList.indexOfFirst {
                it.voiceId == voiceId
            }
            if (index >= 0) {
                notifyItemChanged(index, PreviewPayload(playingChanged))
            }
        }
    }

    /**
     * List of the voices from `cloneVoicesState`. Its rows show the country code and a card stroke
     * on the selected item.
     */
    private class MyVoicesAdapter2(
        onVoiceSelected: (VoiceItem.BaseVoiceItem) -> Unit
    ) : BaseVoiceAdapter<MyVoicesAdapter2.MyVoiceViewHolder>(onVoiceSelected) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyVoiceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_multi_role_voice_selector_my, parent, false)
            return MyVoiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyVoiceViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        /**
         * The payload handling mirrors `PublicVoicesAdapter` exactly, so a change here needs the
         * same change there.
         */
        override fun onBindViewHolder(holder: MyVoiceViewHolder, position: Int, payloads: MutableList<Any>) {
            // The first payload decides the bind: anything other than a PreviewPayload, including
            // an empty list, falls through to a full bind through the two-argument overload. A
            // playing change in any queued payload is applied.
            val payload = payloads.firstOrNull() as? PreviewPayload
            if (payload == null) {
                super.onBindViewHolder(holder, position, payloads)
            } else {
                holder.bindPlayback(getItem(position), payloads.any { (it as? PreviewPayload)?.updatePlaying == true })
            }
        }

        /**
         * An inner class so it can reach the adapter's protected binding helpers and selection
         * state.
         */
        inner class MyVoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val cardView: MaterialCardView = itemView.findViewById(R.id.cardVoice)
            private val avatarView: VoiceAvatar = itemView.findViewById(R.id.vaAvatar)
            private val checkedView: ImageView = itemView.findViewById(R.id.ivChecked)
            private val nameView: TextView = itemView.findViewById(R.id.tvVoiceName)
            private val metaView: TextView = itemView.findViewById(R.id.tvVoiceMeta)

            fun bind(voice: VoiceItem.BaseVoiceItem) {
                bindItemCommon(itemView, voice, avatarView, checkedView)
                val isSelected = getSelectedVoice()?.voiceId == voice.voiceId
                // The selected card gets the `dp_2` stroke and other cards `dp_0`. This is redone
                // on each full bind because the stroke is not part of the payload path.
                cardView.strokeWidth = itemView.resources.getDimensionPixelSize(
                    if (isSelected) com.solviria.app.core.R.dimen.dp_2 else com.solviria.app.core.R.dimen.dp_0
                )
                nameView.text = voice.voiceName
                metaView.text = getLocaleCountry(voice)
            }

            fun bindPlayback(voice: VoiceItem.BaseVoiceItem, playingChanged: Boolean) {
                bindPlayback(voice, avatarView, playingChanged)
            }
        }
    }

    /**
     * Grid of remote voices for the current locale. Its rows show a gender label, and it has no
     * card stroke.
     */
    private class PublicVoicesAdapter(
        onVoiceSelected: (VoiceItem.BaseVoiceItem) -> Unit
    ) : BaseVoiceAdapter<PublicVoicesAdapter.PublicVoiceViewHolder>(onVoiceSelected) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicVoiceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_multi_role_voice_selector_public, parent, false)
            return PublicVoiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: PublicVoiceViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        override fun onBindViewHolder(holder: PublicVoiceViewHolder, position: Int, payloads: MutableList<Any>) {
            val payload = payloads.firstOrNull() as? PreviewPayload
            if (payload == null) {
                super.onBindViewHolder(holder, position, payloads)
            } else {
                holder.bindPlayback(getItem(position), payloads.any { (it as? PreviewPayload)?.updatePlaying == true })
            }
        }

        inner class PublicVoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val avatarView: VoiceAvatar = itemView.findViewById(R.id.vaAvatar)
            private val checkedView: ImageView = itemView.findViewById(R.id.ivChecked)
            private val nameView: TextView = itemView.findViewById(R.id.tvVoiceName)
            private val metaView: TextView = itemView.findViewById(R.id.tvVoiceMeta)

            /**
             * No stroke is set here, so selection shows only through the avatar state and the
             * check icon.
             */
            fun bind(voice: VoiceItem.BaseVoiceItem) {
                bindItemCommon(itemView, voice, avatarView, checkedView)
                nameView.text = voice.voiceName
                metaView.text = getGenderLabel(itemView, voice)
            }

            fun bindPlayback(voice: VoiceItem.BaseVoiceItem, playingChanged: Boolean) {
                bindPlayback(voice, avatarView, playingChanged)
            }
        }
    }

    /**
     * Selection is matched by language code alone, so any country variant of the selected language
     * shows as checked.
     */
    private class LanguageAdapter(
        private val onLanguageSelected: (Locale) -> Unit
    ) : ListAdapter<Locale, LanguageAdapter.LanguageViewHolder>(languageDiffCallback) {

        private var selectedLocale: Locale? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_multi_role_language, parent, false)
            return LanguageViewHolder(view)
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        /**
         * Redraws the row of the previous language and then the row of the new one. When both
         * share a language, the same row is simply notified twice.
         */
        fun updateSelectedLocale(locale: Locale?) {
            val previousLanguage = selectedLocale?.language
            selectedLocale = locale
            notifyLanguageChanged(previousLanguage)
            notifyLanguageChanged(locale?.language)
        }

        fun getSelectedLocale(): Locale? = selectedLocale

        /**
         * Finds the row by language code, ignoring case. A null or empty language, or one missing
         * from the list, causes no update.
         */
        private fun notifyLanguageChanged(language: String?) {
            if (language.isNullOrEmpty()) return
            val index = currentList.indexOfFirst { it.language.equals(language, ignoreCase = true) }
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }

        inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val nameView: TextView = itemView.findViewById(R.id.tvLanguageName)
            private val checkedView: ImageView = itemView.findViewById(R.id.ivChecked)

            /**
             * The name is shown in the locale's own language and also serves as the content
             * description.
             */
            fun bind(locale: Locale) {
                val isSelected = locale.language.equals(getSelectedLocale()?.language, ignoreCase = true)
                itemView.isSelected = isSelected
                itemView.contentDescription = locale.getDisplayName(locale)
                nameView.text = locale.getDisplayName(locale)
                nameView.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (isSelected) {
                            com.solviria.app.core.R.color.core_color_primary
                        } else {
                            R.color.reader_multi_role_parse_text_primary
                        }
                    )
                )
                checkedView.isVisible = isSelected
                // The background is cleared first so a recycled row does not keep the selected
                // highlight.
                itemView.background = null
                if (isSelected) {
                    itemView.setBackgroundColor(
                        ContextCompat.getColor(itemView.context, com.solviria.app.core.R.color.core_color_8731FF_14)
                    )
                }
                // The position is read at tap time, not captured at bind, so a list update between
                // bind and tap selects the item now in that row. `NO_POSITION` is skipped.
                itemView.setSafeClickListener {
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onLanguageSelected(getItem(position))
                    }
                }
            }
        }
    }

    private companion object {
        // 局部刷新载荷：仅更新头像的播放状态
        private data class PreviewPayload(val updatePlaying: Boolean)

        /**
         * Identity is the voice id. Content compares only the name, avatar URL and locale, so a
         * change in any other field does not trigger a rebind.
         */
        private val voiceDiffCallback = object : DiffUtil.ItemCallback<VoiceItem.BaseVoiceItem>() {
            override fun areItemsTheSame(
                oldItem: VoiceItem.BaseVoiceItem,
                newItem: VoiceItem.BaseVoiceItem
            ): Boolean {
                return oldItem.voiceId == newItem.voiceId
            }

            override fun areContentsTheSame(
                oldItem: VoiceItem.BaseVoiceItem,
                newItem: VoiceItem.BaseVoiceItem
            ): Boolean {
                return oldItem.voiceName == newItem.voiceName &&
                    oldItem.remoteAvatarUrl == newItem.remoteAvatarUrl &&
                    oldItem.locale == newItem.locale
            }
        }

        /**
         * Locales with the same language are the same item whatever their country. Content uses
         * full `Locale` equality, so a switch from `en_US` to `en_GB` counts as a change to the
         * same item.
         */
        private val languageDiffCallback = object : DiffUtil.ItemCallback<Locale>() {
            override fun areItemsTheSame(oldItem: Locale, newItem: Locale): Boolean {
                return oldItem.language.equals(newItem.language, ignoreCase = true)
            }

            override fun areContentsTheSame(oldItem: Locale, newItem: Locale): Boolean {
                return oldItem == newItem
            }
        }
    }
}
