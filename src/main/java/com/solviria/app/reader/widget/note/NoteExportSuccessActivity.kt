/*
 * Shows the result of a note export and lets the user save or share the exported text file.
 * Callers pass a State to start, which flattens it into intent extras; observeViewModel rebuilds
 * it into exportState, which every action reads and skips when it is null. Saving opens a
 * create-document picker and copies the source file's bytes to the chosen URI on the IO
 * dispatcher, while sharing hands a FileProvider URI to a chooser. The card shows the file name,
 * its size in KB and a cover with fallback images.
 */
package com.solviria.app.reader.widget.note

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.reader.databinding.NoteExportSuccessBinding
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClick
import com.solviria.app.core.extensions.setTranslucentStatusBarWithLightIcons
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.utils.CoverColorUtils
import lh.BookCover
import logging.Logger
import image.CoverImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.DecimalFormat

class NoteExportSuccessActivity :
    ReaderBaseVMActivity<NoteExportSuccessBinding, NoteViewModel>(R.layout.dialog_note_export_success) {

    companion object {
        private const val EXTRA_FILE_PATH = "file_path"
        private const val EXTRA_FILE_NAME = "file_name"
        private const val EXTRA_FILE_SIZE_BYTES = "file_size_bytes"
        private const val EXTRA_COVER_PATH = "cover_path"
        private const val EXTRA_COVER_PLACEHOLDER_RES_ID = "cover_placeholder_res_id"
        private const val EXTRA_COVER_ERROR_RES_ID = "cover_error_res_id"
        private const val EXTRA_IS_NIGHT = "extra_reader_is_night"

        /**
         * Adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity, because starting
         * an activity from a non-activity context needs a new task.
         */
        fun start(context: Context, state: State, isNight: Boolean) {
            val intent = Intent(context, NoteExportSuccessActivity::class.java).apply {
                putState(state)
                putExtra(EXTRA_IS_NIGHT, isNight)
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }

        private fun Intent.putState(state: State) {
            putExtra(EXTRA_FILE_PATH, state.filePath)
            putExtra(EXTRA_FILE_NAME, state.fileName)
            putExtra(EXTRA_FILE_SIZE_BYTES, state.fileSizeBytes)
            putExtra(EXTRA_COVER_PATH, state.coverPath)
            putExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, state.coverPlaceholderResId)
            putExtra(EXTRA_COVER_ERROR_RES_ID, state.coverErrorResId)
        }
    }

    /**
     * Carries the export details through the intent; an empty cover path and resource ids of 0
     * mean nothing was supplied, and loadCover then falls back to a colour cover chosen from the
     * file name.
     */
    data class State(
        val filePath: String,
        val fileName: String,
        val fileSizeBytes: Long,
        val coverPath: String = "",
        val coverPlaceholderResId: Int = 0,
        val coverErrorResId: Int = 0
    )

    /**
     * Null until observeViewModel runs, so clicks before that do nothing.
     */
    private var exportState: State? = null

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires; a
     * cancelled picker yields a null URI and nothing is written.
     */
    private val saveFileLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            uri?.let(::saveToUri)
        }

    override val bindingVariableId: Int = -1

    override fun isImmersive(): Boolean = true

    /**
     * Applies the translucent status bar style using the night flag from the intent and always
     * returns true.
     */
    override fun canProceedOnCreate(): Boolean {
        setTranslucentStatusBarWithLightIcons(
            intent.getBooleanExtra(EXTRA_IS_NIGHT, false)
        )
        return true
    }

    override fun initView() {
        titleBar.visibility = View.GONE
        // Android 10+ 关闭导航栏的强制对比度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding.backIv.setDebouncedClick { finish() }
        binding.btnSaveFile.setDebouncedClick {
            // The file name doubles as the suggested title in the save-document picker.
            exportState?.fileName?.let(saveFileLauncher::launch)
        }
        binding.btnShare.setDebouncedClick { shareFile() }
    }

    override fun observeViewModel() {
        exportState = readStateFromIntent(intent)
        showExportInfo()
    }

    private fun showExportInfo() {
        val state = exportState ?: return
        binding.titleText.text = state.fileName
        binding.messageText.text = getString(
            com.solviria.app.resource.R.string.str_note_list_export_success_file_desc,
            formatFileSize(state.fileSizeBytes)
        )
        applyCardOutline()
        loadCover()
    }

    private fun formatFileSize(sizeBytes: Long): String {
        // Sizes under 1 KB are raised to 1, and at most one decimal is kept; e.g. 512 bytes give
        // "1", and 1536 bytes give "1.5".
        val sizeKb = DecimalFormat("#.#").format((sizeBytes / 1024.0).coerceAtLeast(1.0))
        return getString(
            com.solviria.app.resource.R.string.str_note_list_export_success_file_size_kb,
            sizeKb
        )
    }

    private fun applyCardOutline() {
        // The blur takes the drag layout's parent as its source, so without a ViewGroup parent the
        // outline setup is skipped.
        val container = binding.dragLayout.parent as? ViewGroup ?: return
        binding.dragLayout
            .setupWith(container)
            .setBlurRadius(5f)
            .setFrameClearDrawable(binding.cardView.background)
        // Clipping to the background outline keeps the blurred content inside the background's
        // shape.
        binding.dragLayout.clipToOutline = true
        binding.dragLayout.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    private fun loadCover() {
        val state = exportState ?: return
        // Fallback resource chosen from the file name, used wherever the placeholder or error id
        // is 0.
        val coverColorRes = CoverColorUtils.defaultCoverRes(state.fileName)
        val placeholder = BookCover(
            CoverImage.CoverUrl(state.coverPath),
            CoverImage.CoverPlaceholder(
                if (state.coverPlaceholderResId != 0) state.coverPlaceholderResId else coverColorRes
            ),
            CoverImage.CoverPlaceholder(
                if (state.coverErrorResId != 0) state.coverErrorResId else coverColorRes
            )
        )
        ImageLoader.load(this, placeholder.cover, binding.ivCover, placeholder.placeholder, placeholder.error)
    }

    /**
     * The copy runs on Dispatchers.IO and the toast comes after it returns; a null stream from the
     * resolver is turned into an exception so it reaches the failure toast along with any read or
     * write error.
     */
    private fun saveToUri(uri: Uri) {
        val state = exportState ?: return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val srcFile = File(state.filePath)
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        srcFile.inputStream().use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    } ?: throw IllegalStateException("Unable to open output stream")
                }
                ToastUtils.showShort(com.solviria.app.resource.R.string.str_note_list_export_txt_save_success)
            } catch (error: Throwable) {
                ToastUtils.showShort(com.solviria.app.resource.R.string.str_change_cover_save_failed)
            }
        }
    }

    private fun shareFile() {
        val state = exportState ?: return
        val srcFile = File(state.filePath)
        // A missing source file is only logged, and no chooser is shown.
        if (!srcFile.exists()) {
            Logger.log(logTag, "share file failed, file not exist")
            return
        }
        // The authority is the package name plus ".fileprovider" and has to match the provider
        // this app declares; the read grant lets the receiving app open the URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", srcFile)
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                getString(com.solviria.app.resource.R.string.str_note_list_export_txt_share_title)
            )
        )
    }

    /**
     * Missing extras become empty strings, 0L or 0, so a State is always built; with an empty
     * filePath, sharing stops at the exists check and saving ends in the failure toast.
     */
    private fun readStateFromIntent(intent: Intent): State {
        return State(
            filePath = intent.getStringExtra(EXTRA_FILE_PATH).orEmpty(),
            fileName = intent.getStringExtra(EXTRA_FILE_NAME).orEmpty(),
            fileSizeBytes = intent.getLongExtra(EXTRA_FILE_SIZE_BYTES, 0L),
            coverPath = intent.getStringExtra(EXTRA_COVER_PATH).orEmpty(),
            coverPlaceholderResId = intent.getIntExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, 0),
            coverErrorResId = intent.getIntExtra(EXTRA_COVER_ERROR_RES_ID, 0)
        )
    }

}
