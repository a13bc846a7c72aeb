/*
 * Lets the reader pick an image as a custom background, tune its blur and opacity with two
 * sliders, drag it to choose the crop position, preview the result and apply it. onCreate reads
 * the arguments and builds the image picker. onViewCreated wires the listeners and then loads
 * saved preferences into the single mutable `state`. Every later UI event replaces `state` with a
 * modified copy and routes it either straight to previewListener (native realtime mode) or through
 * renderCurrentState, which renders a preview file off the main thread. Two stacked image views
 * are used: ivPreview and the ivPreviewDrag overlay. On API 31+ blur is drawn live with
 * RenderEffect, while older versions show bitmaps built for the current state. Job cancellation,
 * the renderVersion token and a state comparison discard results that finish after the state has
 * moved on.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setOnSafeClick as setSafeOnClickListener
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.BackgroundFileUtils
import com.solviria.app.reader.R
import com.solviria.app.resource.R as ResR
import app.reader.databinding.FragmentCustomBackgroundBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import imagepicker.ImagePickerHelper
import logging.Logger
import recent.RecentImagesAdapter

/**
 * Hosts register preview, apply, close and settled callbacks through the setters, and
 * onNightModeChanged recolours the labels without recreating the view.
 */
class CustomBackgroundImageFragment : Fragment(), DayNightModeListener {

    /**
     * Reports, for each axis, whether the cover-scaled image overflows the preview, so a drag only
     * changes the crop offset where there is something to reveal.
     */
    private data class PreviewMovableAxes(
        val canMoveX: Boolean,
        val canMoveY: Boolean
    )

    /**
     * Adds a left gap to every item except the first, sized so that maxItemCount items of the
     * first measured width exactly fill the row. Example: available width 600, item width 90 and 6
     * items gives 540 used, a 60px gap and a spacing of 60 / 5 = 12.
     */
    private class SpacingItemDecoration(private val maxItemCount: Int) : RecyclerView.ItemDecoration() {
        /**
         * -1 means the spacing is not computed yet. The first result, including 0, is kept and
         * reused for every later item.
         */
        private var cachedSpacing = -1
        private fun computeSpacing(view: View, parent: RecyclerView): Int {
            if (cachedSpacing != -1) return cachedSpacing
            // A fixed layout width is preferred. An unmeasured view returns -1 without caching, so
            // a later layout pass tries again.
            val childWidth = if (view.layoutParams.width > 0) {
                view.layoutParams.width
            } else {
                if (view.measuredWidth <= 0) return -1
                view.measuredWidth
            }
            val availableWidth = parent.width - parent.paddingLeft - parent.paddingRight
            if (availableWidth <= 0) return -1
            val totalItemWidth = childWidth * maxItemCount
            val gap = availableWidth - totalItemWidth
            // If the items would overflow the row, or only one slot exists, spacing is 0, and that
            // value is cached as well.
            val spacing = if (gap > 0 && maxItemCount > 1) {
                (gap.toFloat() / (maxItemCount - 1)).roundToInt()
            } else {
                0
            }
            cachedSpacing = spacing
            return spacing
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount ?: 0
            // The first item and views not bound to a position get no offset, so gaps appear only
            // between items.
            if (position == RecyclerView.NO_POSITION || position == 0 || itemCount <= 1) return
            val spacing = computeSpacing(view, parent)
            if (spacing <= 0) return
            outRect.left = spacing
        }
    }

    companion object {
        private const val ARG_INITIAL_IMAGE_URI = "arg_initial_image_uri"
        private const val ARG_BASE_COLOR_SOURCE = "arg_base_color_source"
        private const val ARG_NATIVE_REALTIME_READER = "arg_native_realtime_reader"
        /**
         * Upper bound for the blur radius, used by both slider mappings. The same number is passed
         * to RenderEffect as a pixel radius.
         */
        private const val MAX_BLUR_RADIUS = 32
        /**
         * The recent list is trimmed to this many entries after each apply.
         */
        private const val RECENT_IMAGES_MAX_SIZE = 5

        /**
         * The Uri is stored as a string and the enum by name; a null Uri is simply left out, so
         * onCreate reads it back as null.
         */
        fun newInstance(
            initialImageUri: Uri?,
            baseColorSource: CustomBackgroundBaseColorSource,
            nativeRealtimeReader: Boolean
        ): CustomBackgroundImageFragment {
            return CustomBackgroundImageFragment().apply {
                arguments = Bundle().apply {
                    if (initialImageUri != null) {
                        putString(ARG_INITIAL_IMAGE_URI, initialImageUri.toString())
                    }
                    putString(ARG_BASE_COLOR_SOURCE, baseColorSource.name)
                    putBoolean(ARG_NATIVE_REALTIME_READER, nativeRealtimeReader)
                }
            }
        }
    }

    private lateinit var binding: FragmentCustomBackgroundBinding
    private var previewListener: ((CustomBackgroundState) -> Unit)? = null
    private var applyListener: ((CustomBackgroundState) -> Unit)? = null
    private var onCloseListener: (() -> Unit)? = null
    /**
     * Called by cancelPendingSave when unsaved preview changes are dropped.
     */
    private var onSettledListener: (() -> Unit)? = null

    private lateinit var imagePickerHelper: ImagePickerHelper
    private lateinit var recentAdapter: RecentImagesAdapter
    /**
     * Set whenever a changed state reaches previewListener or a render. It is cleared by applying
     * or by cancelPendingSave.
     */
    private var hasUnsavedChanges = false
    /**
     * The coroutine of renderCurrentState. It is cancelled before each new render and before an
     * apply.
     */
    private var renderJob: Job? = null
    /**
     * Builds a below-S slider or drag preview bitmap; see renderRealtimeSliderPreview.
     */
    private var sliderPreviewJob: Job? = null
    /**
     * The bitmap this fragment owns in ivPreviewDrag. It is recycled when replaced, when coil
     * loads a new drag image, and in onDestroyView.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Incremented to invalidate slider previews still in flight; a finished preview whose token no
     * longer matches is recycled and dropped.
     */
    private var renderVersion = 0
    private var initialImageUri: Uri? = null
    /**
     * True after a below-S release: the overlay stays visible until the next renderCurrentState
     * finishes and calls finishPendingDrag.
     */
    private var pendingDrag = false
    /**
     * The previous pointer position. MOVE events use it to compute incremental deltas.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Read by updatePreviewTint to decide whether the tint overlay is shown.
     */
    private var isDragging = false
    /**
     * When true, changes go straight to previewListener instead of being rendered to a preview
     * file first.
     */
    private var nativeRealtimeReader = false

    /**
     * The single source of truth for the selection, crop offsets, blur, opacity and base colour.
     * All handlers replace it with copies.
     */
    private var state = CustomBackgroundState()
    /**
     * Newest first. Applying moves the applied state to the front.
     */
    private var recentImages = emptyList<CustomBackgroundState>()
    private var baseColorSource = CustomBackgroundBaseColorSource.CUSTOM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are re-read on every creation. An unknown enum name falls back to CUSTOM
        // through runCatching instead of throwing.
        initialImageUri = arguments?.getString(ARG_INITIAL_IMAGE_URI)?.let(Uri::parse)
        baseColorSource = arguments?.getString(ARG_BASE_COLOR_SOURCE)
            ?.let { value -> runCatching { CustomBackgroundBaseColorSource.valueOf(value) }.getOrNull() }
            ?: CustomBackgroundBaseColorSource.CUSTOM
        // getBoolean already yields false for a missing key; the elvis only covers missing
        // arguments.
        nativeRealtimeReader = arguments?.getBoolean(ARG_NATIVE_REALTIME_READER) ?: false
        // Each picked image is handed to handleGalleryImage. Picker errors are only logged.
        imagePickerHelper = ImagePickerHelper(
            this,
            requireActivity(),
            object : ImagePickerHelper.Listener {
                override fun onImagePicked(uri: Uri) {
                    handleGalleryImage(uri)
                }

                override fun onError(message: String) {
                    Logger.debug(tag, "ImagePickerHelper onError: message=$message")
                }
            },
            ImagePickerHelper.Config()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCustomBackgroundBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * setupListeners must run first, because loadPreference ends in refreshRecentImages, which
     * uses the lateinit recentAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        loadPreference()
    }

    /**
     * Both coroutines are cancelled before the owned preview bitmap is recycled.
     */
    override fun onDestroyView() {
        renderJob?.cancel()
        sliderPreviewJob?.cancel()
        recycleBitmap()
        super.onDestroyView()
    }

    fun setPreviewListener(listener: ((CustomBackgroundState) -> Unit)?) {
        previewListener = listener
    }

    fun setApplyListener(listener: ((CustomBackgroundState) -> Unit)?) {
        applyListener = listener
    }

    fun getApplyListener(): ((CustomBackgroundState) -> Unit)? {
        return applyListener
    }

    fun getPreviewListener(): ((CustomBackgroundState) -> Unit)? {
        return previewListener
    }

    fun setCloseListener(listener: (() -> Unit)?) {
        onCloseListener = listener
    }

    fun setSettledListener(listener: (() -> Unit)?) {
        onSettledListener = listener
    }

    /**
     * Drops pending unsaved changes (firing the settled callback only if there were any) before
     * notifying the close listener.
     */
    fun onClose() {
        cancelPendingSave()
        onCloseListener?.invoke()
    }

    fun cancelPendingSaveOnly() {
        cancelPendingSave()
    }

    private fun setupListeners() {
        // The first lambda opens the image picker. The second applies a recent entry with
        // applyExternalState.
        recentAdapter = RecentImagesAdapter(
            { imagePickerHelper.launch() },
            { item -> applyExternalState(item) }
        )
        binding.rvRecentImages.adapter = recentAdapter
        // The recent row is spaced for six slots.
        binding.rvRecentImages.addItemDecoration(SpacingItemDecoration(6))
        binding.llBack.setSafeOnClickListener { onClose() }
        binding.cardUpload.setSafeOnClickListener { imagePickerHelper.launch() }
        binding.btnApplyBackground.setSafeOnClickListener { applyCurrentBackground() }

        // Each progress change in the range 0..1 is mapped to a radius and committed at once, so
        // previews follow the slider continuously.
        binding.blurSlider.setOnProgressChangedListener { progress ->
            commitStateFromUi(state.copy(blurRadius = blurFromProgress(progress)))
        }
        // Press and release of either slider go to handleSliderTouchState, which decides when a
        // final render happens.
        binding.blurSlider.setOnTouchStateChangedListener { isDragging ->
            handleSliderTouchState(isDragging)
        }

        binding.opacitySlider.setOnProgressChangedListener { progress ->
            commitStateFromUi(state.copy(opacityPercent = opacityFromProgress(progress)))
        }
        binding.opacitySlider.setOnTouchStateChangedListener { isDragging ->
            handleSliderTouchState(isDragging)
        }

        // Posted so the card has been measured. relayoutPreviewCard reposts itself until its
        // height is known.
        binding.cardPreview.post {
            relayoutPreviewCard()
        }

        binding.ivPreview.setOnTouchListener { _, event ->
            onPreviewTouch(event)
        }
    }

    private fun onPreviewTouch(event: MotionEvent): Boolean {
        // Without an image, the touch is not consumed and the scroll parent may handle it.
        if (!state.hasImage) {
            requestDisallowIntercept(false)
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the scroll container from taking over the gesture while the image is
                // dragged.
                requestDisallowIntercept(true)
                isDragging = true
                pendingDrag = false
                lastTouchX = event.x
                lastTouchY = event.y
                // On API 31+ ivPreview itself is shown with live effects. Below that, the overlay
                // with the coil-loaded original is shown.
                if (isRealtimeSupported()) startDragPreview() else showDragPreview()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                requestDisallowIntercept(true)
                // Clamping to at least 1 avoids dividing by zero before layout.
                val viewWidth = max(binding.ivPreview.width, 1).toFloat()
                val viewHeight = max(binding.ivPreview.height, 1).toFloat()
                val movableAxes = computeMovableAxes()
                // Offsets are fractions 0..1 of the overflow. A finger moving right lowers the
                // offset, so the image follows the finger. Example: width 400, a 40px move right
                // and offset 0.5 gives 0.5 - 0.1 = 0.4.
                val nextOffsetX = if (movableAxes.canMoveX) {
                    val deltaX = event.x - lastTouchX
                    (state.cropOffsetX - (deltaX / viewWidth)).coerceIn(0f, 1f)
                } else {
                    state.cropOffsetX
                }
                val nextOffsetY = if (movableAxes.canMoveY) {
                    val deltaY = event.y - lastTouchY
                    (state.cropOffsetY - (deltaY / viewHeight)).coerceIn(0f, 1f)
                } else {
                    state.cropOffsetY
                }
                // Updated after the offsets are computed, so the next MOVE measures only its own
                // delta.
                lastTouchX = event.x
                lastTouchY = event.y
                state = state.copy(
                    cropOffsetX = nextOffsetX,
                    cropOffsetY = nextOffsetY
                ).normalized()

                // Below S only the overlay is refitted to the new offsets, while ivPreview keeps
                // the last rendered image underneath.
                if (isRealtimeSupported()) startDragPreview() else {
                    updatePreviewTint()
                    applyFitMatrix(binding.ivPreviewDrag)
                }
                // In native mode every move is pushed to the host immediately.
                if (isNativeRealtime()) {
                    hasUnsavedChanges = true
                    previewListener?.invoke(state)
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                requestDisallowIntercept(false)
                // On API 31+ dragging ends at once. Native mode forwards the state with
                // previewPath cleared, and otherwise a preview file is rendered.
                if (isRealtimeSupported()) {
                    isDragging = false
                    startDragPreview()
                    hasUnsavedChanges = true
                    if (isNativeRealtime()) {
                        previewListener?.invoke(state.copy(previewPath = "").normalized())
                    } else {
                        scheduleRender(0L, true)
                    }
                } else {
                    // Below S the overlay stays until the render finishes and finishPendingDrag
                    // hides it.
                    pendingDrag = true
                    scheduleRender(0L, true)
                }
                return true
            }

            else -> return true
        }
    }

    private fun handleSliderTouchState(isDragging: Boolean) {
        if (!state.hasImage) return
        // On press, isDragging is set only on API 31+. Below S the tint view is hidden during the
        // slider gesture.
        if (isDragging) {
            this.isDragging = isRealtimeSupported()
            pendingDrag = false
            if (isRealtimeSupported()) {
                startDragPreview()
            } else {
                binding.viewPreviewTint.isVisible = false
            }
            return
        }
        // On release, the live bitmap job is cancelled and the version bumped, so an older slider
        // preview that is still running is dropped.
        sliderPreviewJob?.cancel()
        renderVersion++
        if (isRealtimeSupported()) {
            this.isDragging = false
            startDragPreview()
            hasUnsavedChanges = true
            if (isNativeRealtime()) {
                previewListener?.invoke(state.copy(previewPath = "").normalized())
            } else {
                renderCurrentState(0L, true)
            }
            return
        }
        // Below S in native mode, one final bitmap preview is built for the released values before
        // the host gets the state.
        if (isNativeRealtime()) {
            this.isDragging = false
            renderRealtimeSliderPreview(state)
            hasUnsavedChanges = true
            previewListener?.invoke(state.copy(previewPath = "").normalized())
            return
        }
        // Below S in non-native mode, the overlay is kept until the file render completes.
        pendingDrag = true
        renderCurrentState(0L, true)
    }

    private fun handleGalleryImage(uri: Uri) {
        // The chosen image is copied on the IO dispatcher. Blur and opacity then reset to 0 and
        // 100, and the base colour is re-resolved from the current source.
        lifecycleScope.launch {
            val appContext = requireContext().applicationContext
            val pickedState = withContext(Dispatchers.IO) {
                BackgroundFileUtils.copyToStateAsync(appContext, uri)
            }
            val resolvedBaseColor = resolveCurrentBaseColor(state.baseColorSource)
            state = pickedState.copy(
                blurRadius = 0,
                opacityPercent = 100,
                baseColor = resolvedBaseColor,
                baseColorSource = state.baseColorSource
            )
            // The sliders are moved to match the reset values: radius 0 gives progress 0 and 100%
            // gives 1.0.
            binding.blurSlider.setProgressValue(blurProgressToRadius(state.blurRadius))
            binding.opacitySlider.setProgressValue(opacityFromPercent(state.opacityPercent))
            scheduleRender(0L, true)
        }
    }

    /**
     * Called only from loadPreference, with true when a saved image was restored.
     */
    private fun updateSlidersAndPreview(shouldRenderState: Boolean) {
        binding.blurSlider.setProgressValue(blurProgressToRadius(state.blurRadius))
        binding.opacitySlider.setProgressValue(opacityFromPercent(state.opacityPercent))
        refreshRecentImages()
        // A restored image without a rendered preview, below S, is rendered first, with ivPreview
        // hidden meanwhile, instead of showing the unrendered original.
        val shouldUseSharedImageView = shouldRenderState && state.previewPath.isBlank() && !isRealtimeSupported()
        if (shouldUseSharedImageView) {
            binding.ivPreview.isVisible = false
            scheduleRender(0L, true)
            return
        }
        loadPreviewImage()
        // Otherwise the image is shown directly and, if present, forwarded as the current preview.
        if (shouldRenderState && state.hasImage) {
            hasUnsavedChanges = true
            previewListener?.invoke(state)
        }
    }

    private fun cancelPendingSave() {
        // A no-op when nothing is unsaved, so the settled callback fires once per batch of
        // changes.
        if (!hasUnsavedChanges) return
        renderJob?.cancel()
        hasUnsavedChanges = false
        onSettledListener?.invoke()
    }

    private fun loadPreference() {
        lifecycleScope.launch {
            // The most recent applied image wins. Otherwise a saved selection is used only if it
            // has an image, and that choice is recoloured with the current base colour.
            val defaultColor = resolveCurrentBaseColor(baseColorSource)
            val savedSelection = ReaderPreference.getCustomBackgroundImageState()
            recentImages = ReaderPreference.getRecentCustomBackgroundImages()
            val selectedImage = recentImages.firstOrNull() ?: savedSelection.takeIf { it.hasImage }
            state = selectedImage?.withBaseColor(defaultColor, baseColorSource)
                ?: CustomBackgroundState(
                    baseColor = defaultColor,
                    baseColorSource = baseColorSource
                )
            updateSlidersAndPreview(selectedImage != null)
            // The initial Uri is cleared before importing. loadPreference runs again if the view
            // is recreated, so this keeps the image from being imported twice.
            initialImageUri?.let {
                initialImageUri = null
                handleGalleryImage(it)
            }
        }
    }

    private fun refreshRecentImages() {
        // The upload card and the recent list are mutually exclusive. The adapter also receives
        // the current path along with the list.
        binding.cardUpload.isVisible = recentImages.isEmpty()
        binding.rvRecentImages.isVisible = recentImages.isNotEmpty()
        recentAdapter.update(recentImages, state.path)
    }

    private fun loadPreviewImage() {
        // A rendered preview file is preferred over the original image path.
        val previewPath = state.previewPath.ifBlank { state.path }
        // Without any image, a placeholder is shown centre-cropped, and blur, overlay, tint and
        // drag hint are all turned off.
        if (previewPath.isBlank()) {
            binding.ivPreview.isVisible = true
            binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_CROP
            binding.ivPreview.setImageResource(R.drawable.ic_reader_bg_image_diy)
            clearBlurEffect()
            binding.ivPreviewDrag.isVisible = false
            updatePreviewTint()
            binding.tvDragHint.isVisible = false
            return
        }
        val previewFile = BackgroundFileUtils.getFile(requireContext(), previewPath)
        binding.ivPreview.isVisible = true
        binding.ivPreview.scaleType = ImageView.ScaleType.MATRIX
        updatePreviewTint()
        // The matrix is applied in a post after coil delivers the drawable, because the fit needs
        // the drawable's intrinsic size. Blur is applied only on success.
        binding.ivPreview.load(previewFile) {
            listener(
                onError = { _, _ ->
                    binding.ivPreview.post {
                        applyFitMatrix()
                    }
                },
                onSuccess = { _, _ ->
                    binding.ivPreview.post {
                        applyFitMatrix()
                        applyPreviewBlur()
                    }
                }
            )
        }
        // The overlay always gets the original file, so dragging shows the source image rather
        // than a rendered preview.
        loadDragImage()
        binding.tvDragHint.isVisible = true
    }

    /**
     * Quadratic mapping gives finer control at low radii. Example: progress 0.5 gives 0.25 × 32 =
     * 8, and 1.0 gives 32.
     */
    private fun blurFromProgress(progress: Float): Int {
        val safeProgress = progress.coerceIn(0f, 1f)
        val blur = safeProgress.toDouble().pow(2.0).toFloat() * MAX_BLUR_RADIUS
        return blur.roundToInt()
            .coerceIn(0, MAX_BLUR_RADIUS)
    }

    /**
     * Example: progress 0.374 gives 37.4, rounded to 37.
     */
    private fun opacityFromProgress(progress: Float): Int {
        return (progress * 100f).roundToInt()
            .coerceIn(0, 100)
    }

    /**
     * The inverse of blurFromProgress, using the square root of radius / 32. Example: radius 8
     * gives 0.25 and then 0.5, and blurFromProgress(0.5) returns 8.
     */
    private fun blurProgressToRadius(blurRadius: Int): Float {
        val safeBlurRadius = blurRadius.coerceIn(0, MAX_BLUR_RADIUS).toFloat()
        return (safeBlurRadius / MAX_BLUR_RADIUS.toFloat())
            .coerceIn(0f, 1f)
            .toDouble()
            .pow(0.5)
            .toFloat()
    }

    private fun opacityFromPercent(opacityPercent: Int): Float {
        return (opacityPercent.coerceIn(0, 100) / 100f)
    }

    private fun applyDragBlur() {
        applyBlurEffect(binding.ivPreviewDrag)
    }

    private fun applyPreviewBlur() {
        applyBlurEffect(binding.ivPreview)
    }

    /**
     * Scales the image to cover the view, as centre-crop does, then shifts it by the crop offsets
     * across the overflow. Example: a 300x600 view and a 1000x1000 image give scale 0.6, a 600x600
     * result and 300px of X overflow; offset 0.5 translates by -150.
     */
    private fun applyFitMatrix(imageView: ImageView = binding.ivPreview) {
        val drawable = imageView.drawable ?: return
        val viewWidth = imageView.width.toFloat()
        val viewHeight = imageView.height.toFloat()
        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        // The method leaves the current matrix untouched until both view and drawable have real
        // sizes.
        if (viewWidth <= 0f || viewHeight <= 0f || drawableWidth <= 0f || drawableHeight <= 0f) return
        val scale = max(viewWidth / drawableWidth, viewHeight / drawableHeight)
        val scaledWidth = drawableWidth * scale
        val scaledHeight = drawableHeight * scale
        val offsetX = (scaledWidth - viewWidth).coerceAtLeast(0f)
        val offsetY = (scaledHeight - viewHeight).coerceAtLeast(0f)
        val imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-(offsetX * state.cropOffsetX), -(offsetY * state.cropOffsetY))
        }
        imageView.imageMatrix = imageMatrix
    }

    /**
     * The pixel radius equals state.blurRadius, and 0 removes any effect. Below API 31 the method
     * does nothing.
     */
    private fun applyBlurEffect(imageView: ImageView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val blurRadius = state.blurRadius.toFloat()
        imageView.setRenderEffect(
            if (blurRadius > 0f) {
                RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
            } else {
                null
            }
        )
    }

    private fun clearDragBlurEffect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        binding.ivPreviewDrag.setRenderEffect(null)
    }

    private fun clearBlurEffect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        binding.ivPreview.setRenderEffect(null)
    }

    /**
     * Sets the card width from its height times the window aspect ratio. Example: height 500 with
     * a 1080x2400 window gives 0.45 and a width of 225.
     */
    private fun relayoutPreviewCard() {
        val contentHeight = binding.cardPreview.height
        if (contentHeight <= 0) {
            binding.cardPreview.post {
                relayoutPreviewCard()
            }
            return
        }
        val scale = computePreviewScale()
        val previewWidth = (contentHeight * scale).roundToInt().coerceAtLeast(1)
        if (binding.cardPreview.layoutParams.width != previewWidth) {
            binding.cardPreview.updateLayoutParams { width = previewWidth }
        }
        // Both views are refitted after the new width is laid out, since the matrix depends on the
        // view size.
        binding.ivPreview.post {
            applyFitMatrix(binding.ivPreview)
            applyFitMatrix(binding.ivPreviewDrag)
        }
    }

    private fun computePreviewScale(): Float {
        val window = requireActivity().window
        val decorView = window.decorView
        // Falls back to display metrics while the decor view is not measured yet. The ratio is
        // clamped to 0.35..0.8.
        val windowWidth = decorView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val windowHeight = decorView.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val aspectRatio = windowWidth.toFloat() / windowHeight.coerceAtLeast(1).toFloat()
        return aspectRatio.coerceIn(0.35f, 0.8f)
    }

    private fun recycleBitmap() {
        previewBitmap?.recycle()
        previewBitmap = null
    }

    // Hides the drag overlay once a render that was waiting for a finished drag has completed.
    private fun finishPendingDrag() {
        // Acts only after a below-S release has set pendingDrag. Other renders leave the overlay
        // alone.
        if (!pendingDrag) return
        pendingDrag = false
        isDragging = false
        binding.ivPreviewDrag.isVisible = false
        clearDragBlurEffect()
        updatePreviewTint()
    }

    private fun renderRealtimeSliderPreview(targetState: CustomBackgroundState) {
        sliderPreviewJob?.cancel()
        // The token is captured before building. If any later render bumps renderVersion, this
        // result is recycled instead of shown.
        val token = ++renderVersion
        val appContext = requireContext().applicationContext
        sliderPreviewJob = lifecycleScope.launch {
            val bitmap = BackgroundFileUtils.buildPreviewBitmap(appContext, targetState)
            if (token != renderVersion) {
                bitmap?.recycle()
                return@launch
            }
            bitmap?.let { showPreviewBitmap(it) }
        }
    }

    /**
     * The new bitmap is shown in the overlay without RenderEffect blur or the tint view.
     */
    private fun showPreviewBitmap(bitmap: Bitmap) {
        val oldBitmap = previewBitmap
        previewBitmap = bitmap
        clearDragBlurEffect()
        binding.viewPreviewTint.isVisible = false
        binding.ivPreviewDrag.scaleType = ImageView.ScaleType.MATRIX
        binding.ivPreviewDrag.setImageBitmap(bitmap)
        binding.ivPreviewDrag.isVisible = true
        applyFitMatrix(binding.ivPreviewDrag)
        // The old bitmap is recycled only after the view holds the new one, and never when it is
        // the same instance.
        if (oldBitmap !== bitmap) {
            oldBitmap?.recycle()
        }
    }

    private fun computeMovableAxes(): PreviewMovableAxes {
        // With no drawable or sizes known yet, both axes are reported movable so a drag is not
        // blocked.
        val drawable = binding.ivPreview.drawable ?: binding.ivPreviewDrag.drawable ?: return PreviewMovableAxes(true, true)
        val viewWidth = binding.ivPreview.width.toFloat()
        val viewHeight = binding.ivPreview.height.toFloat()
        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || drawableWidth <= 0f || drawableHeight <= 0f) {
            return PreviewMovableAxes(true, true)
        }
        val scale = max(viewWidth / drawableWidth, viewHeight / drawableHeight)
        val scaledWidth = drawableWidth * scale
        val scaledHeight = drawableHeight * scale
        // Uses the same cover scale as applyFitMatrix, and counts an axis only when the overflow
        // exceeds half a pixel. Example: a 300x600 view with a 1000x1000 image can move on X
        // (300px) but not on Y (0).
        val canMoveX = (scaledWidth - viewWidth) > 0.5f
        val canMoveY = (scaledHeight - viewHeight) > 0.5f
        return PreviewMovableAxes(canMoveX = canMoveX, canMoveY = canMoveY)
    }

    private fun loadDragImage() {
        val filePath = state.path
        if (!state.hasImage) {
            binding.ivPreviewDrag.isVisible = false
            return
        }
        val imageFile = BackgroundFileUtils.getFile(requireContext(), filePath)
        binding.ivPreviewDrag.scaleType = ImageView.ScaleType.MATRIX
        // On success, coil's drawable has replaced the owned bitmap in the overlay, so that bitmap
        // is recycled before refitting.
        binding.ivPreviewDrag.load(imageFile) {
            listener(
                onSuccess = { _, _ ->
                    recycleBitmap()
                    binding.ivPreviewDrag.post {
                        applyFitMatrix(binding.ivPreviewDrag)
                        applyDragBlur()
                    }
                }
            )
        }
    }

    /**
     * The below-S drag path: the overlay with the original image is shown and fitted to the
     * current offsets.
     */
    private fun showDragPreview() {
        binding.ivPreviewDrag.isVisible = true
        updatePreviewTint()
        applyDragBlur()
        applyFitMatrix(binding.ivPreviewDrag)
    }

    private fun startDragPreview() {
        // On API 31+ the overlay is hidden, and ivPreview shows the original image with live
        // matrix, blur and tint.
        if (!isRealtimeSupported()) {
            return
        }
        binding.ivPreviewDrag.isVisible = false
        clearDragBlurEffect()
        binding.ivPreview.isVisible = true
        binding.ivPreview.scaleType = ImageView.ScaleType.MATRIX
        applyFitMatrix(binding.ivPreview)
        applyPreviewBlur()
        updatePreviewTint()
    }

    private fun commitStateFromUi(nextState: CustomBackgroundState) {
        // Any slider change clears previewPath, because the rendered preview no longer matches the
        // new values.
        state = nextState.copy(previewPath = "").normalized()
        if (!state.hasImage) {
            return
        }
        // API 31+ redraws live effects. Older versions build a bitmap preview for each change.
        if (isRealtimeSupported()) {
            isDragging = true
            pendingDrag = false
            startDragPreview()
        } else {
            renderRealtimeSliderPreview(state)
        }
        if (isNativeRealtime()) {
            hasUnsavedChanges = true
            previewListener?.invoke(state)
        }
    }

    private fun CustomBackgroundState.withBaseColor(
        baseColor: Int,
        baseColorSource: CustomBackgroundBaseColorSource
    ): CustomBackgroundState {
        // Returns the same instance when nothing changes, so a valid previewPath survives.
        // Otherwise the old previewPath is cleared so it is not reused with the new colour.
        if (this.baseColor == baseColor && this.baseColorSource == baseColorSource) {
            return this
        }
        return copy(previewPath = "", baseColor = baseColor, baseColorSource = baseColorSource)
    }

    private fun applyExternalState(nextState: CustomBackgroundState) {
        // A recent entry keeps its image, crop, blur and opacity but takes the base colour
        // currently in use.
        state = nextState.copy(
            previewPath = "",
            baseColor = state.baseColor,
            baseColorSource = state.baseColorSource
        )
        binding.blurSlider.setProgressValue(blurProgressToRadius(state.blurRadius))
        binding.opacitySlider.setProgressValue(opacityFromPercent(state.opacityPercent))
        scheduleRender(0L, true)
    }

    private fun scheduleRender(delayMs: Long, markUnsaved: Boolean) {
        // Outside native mode, everything goes through the file render. In native mode delayMs is
        // ignored.
        if (!isNativeRealtime()) {
            renderCurrentState(delayMs, markUnsaved)
            return
        }
        // Both jobs are cancelled and the version bumped, so no earlier render or bitmap can
        // overwrite the new state.
        renderJob?.cancel()
        sliderPreviewJob?.cancel()
        renderVersion++
        state = state.copy(previewPath = "").normalized()
        if (markUnsaved) {
            hasUnsavedChanges = true
        }
        if (isRealtimeSupported()) {
            loadPreviewImage()
        } else {
            renderRealtimeSliderPreview(state)
        }
        refreshRecentImages()
        // The host is notified only when there is an image to preview.
        if (state.hasImage) {
            previewListener?.invoke(state)
        }
    }

    private fun renderCurrentState(delayMs: Long, markUnsaved: Boolean) {
        renderJob?.cancel()
        val appContext = requireContext().applicationContext
        renderJob = lifecycleScope.launch {
            delay(delayMs)
            // A snapshot is taken after the delay, so the newest state at that moment is the one
            // rendered.
            val sourceState = state
            val renderedState = withContext(Dispatchers.IO) {
                BackgroundFileUtils.renderPreviewState(appContext, sourceState)
            }
            // The state changed while rendering; a later render covers the newer state.
            if (state != sourceState) return@launch
            // The rendered state replaces the current one, and loadPreviewImage then prefers its
            // previewPath.
            state = renderedState
            if (markUnsaved) {
                hasUnsavedChanges = true
            }
            loadPreviewImage()
            finishPendingDrag()
            refreshRecentImages()
            if (renderedState.hasImage) {
                previewListener?.invoke(renderedState)
            }
        }
    }

    private fun requestDisallowIntercept(disallowIntercept: Boolean) {
        // true keeps touch events in this view; false lets the scroll container intercept again.
        binding.contentScroll.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    private fun updatePreviewTint() {
        // The tint is shown only with an image, and either while dragging or on API 31+. Its
        // colour is the base colour and its alpha comes from the state.
        binding.viewPreviewTint.isVisible = state.hasImage && (isDragging || isRealtimeSupported())
        if (!binding.viewPreviewTint.isVisible) return
        binding.viewPreviewTint.setBackgroundColor(state.baseColor)
        binding.viewPreviewTint.alpha = BackgroundFileUtils.getTintAlpha(state)
    }

    private fun applyCurrentBackground() {
        // Without an image, the apply button opens the picker instead.
        if (!state.hasImage) {
            imagePickerHelper.launch()
            return
        }
        renderJob?.cancel()
        lifecycleScope.launch {
                val appContext = requireContext().applicationContext
                // Native mode applies the state as is. Otherwise an existing rendered preview is
                // reused, or a render is done on IO first.
                val stateToApply = if (isNativeRealtime()) {
                    state.copy(previewPath = "").normalized()
                } else if (state.previewPath.isNotBlank()) {
                    state
                } else {
                    withContext(Dispatchers.IO) {
                        BackgroundFileUtils.renderPreviewState(appContext, state)
                    }
                }
                state = stateToApply
                hasUnsavedChanges = false
                // Moves the applied entry to the front, removes duplicates by path and keeps five.
                // Example: [A,B,C,D,E] after applying C becomes [C,A,B,D,E]; applying a new F
                // gives [F,A,B,C,D].
                recentImages = (listOf(stateToApply) + recentImages.filter { it.path != stateToApply.path }).take(RECENT_IMAGES_MAX_SIZE)
                refreshRecentImages()
                getApplyListener()?.invoke(stateToApply)
                ToastUtils.showShort(ResR.string.str_reader_background_applied)
        }
    }

    private suspend fun resolveCurrentBaseColor(baseColorSource: CustomBackgroundBaseColorSource): Int {
        return when (baseColorSource) {
            // LIGHT and DARK are resolved against a forced day or night configuration, so the
            // result does not depend on the current system mode.
            CustomBackgroundBaseColorSource.LIGHT -> ResourcesCompat.getColor(createNightContext(false), R.color.reader_color_reader_bg, null)
            CustomBackgroundBaseColorSource.DARK -> ResourcesCompat.getColor(createNightContext(true), R.color.reader_color_reader_bg, null)
            CustomBackgroundBaseColorSource.YELLOW -> ContextCompat.getColor(requireContext(), R.color.reader_color_bg_yellow)
            CustomBackgroundBaseColorSource.GREEN -> ContextCompat.getColor(requireContext(), R.color.reader_color_bg_green)
            CustomBackgroundBaseColorSource.BLUE -> ContextCompat.getColor(requireContext(), R.color.reader_color_bg_blue)
            // CUSTOM uses the most recent custom colour, else the saved colour for the current
            // night flag.
            CustomBackgroundBaseColorSource.CUSTOM -> ReaderPreference.getRecentCustomBackgroundColors().firstOrNull()
                ?: ReaderPreference.getCustomBackgroundColor(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        }
    }

    private fun isRealtimeSupported(): Boolean {
        // RenderEffect exists only from API 31 (S), which decides between live effects and
        // rendered bitmaps everywhere.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    private fun isNativeRealtime(): Boolean {
        return nativeRealtimeReader
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // Skips the call when the fragment is detached and requireContext would throw.
        if (!isAdded) return
        // Colours come from resources built for the requested mode, not from the current
        // configuration.
        val nightResources = createNightContext(isNight)
        binding.titleText.setTextColor(ResourcesCompat.getColor(nightResources, R.color.reader_color_text_1, null))
        binding.backButton.setImageDrawable(ResourcesCompat.getDrawable(nightResources, R.drawable.reader_drawable_back, null))
        binding.uploadTitle.setTextColor(ResourcesCompat.getColor(nightResources, R.color.reader_color_text_1, null))
        binding.blurLabel.setTextColor(ResourcesCompat.getColor(nightResources, R.color.reader_color_font_slide_text, null))
        binding.opacityLabel.setTextColor(ResourcesCompat.getColor(nightResources, R.color.reader_color_font_slide_text, null))
        binding.uploadSubtitle.setTextColor(ResourcesCompat.getColor(nightResources, R.color.reader_color_font_slide_text, null))
        Logger.debug("CustomBackgroundImageFragment", "onDayNightModeChange: isNight=$isNight")
    }

    private fun createNightContext(isNight: Boolean): Resources {
        val baseContext = requireContext()
        val config = Configuration(resources.configuration)
        // YES | NO equals Configuration.UI_MODE_NIGHT_MASK (0x30), so only the night bits are
        // replaced. Example: uiMode 0x21 with isNight false becomes 0x11.
        val nightUiModeMask = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_NIGHT_NO
        val targetUiModeNight = if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        config.uiMode = (config.uiMode and nightUiModeMask.inv()) or targetUiModeNight
        return baseContext.createConfigurationContext(config).resources
    }

}
