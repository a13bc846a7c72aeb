/*
 * Builds document-picker intents and turns their results into Uri callbacks through the Activity
 * Result API. A caller first registers a launcher on a Fragment or ComponentActivity, passing the
 * callback that the matching result handler will invoke. It then hands that launcher to
 * openFilePicker or openMultipleFilePicker to start the system picker. The multi-file handlers
 * accept either a clip list or a single data Uri, so a launcher registered for several files still
 * works when the single-file intent runs as a fallback. Each callback field keeps only the most
 * recently registered callback of its kind.
 */
package com.solviria.app.core.utils

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import logging.Logger

/**
 * 文件选择器助手类
 * 
 * 提供统一的文件选择功能：
 * - 支持单文件和多文件选择
 * - 使用 Activity Result API
 */
class FilePickerHelper {
    
    companion object {
        
    /** 图片文件类型 */
    private val IMAGE_TYPES = arrayOf("image/*")
    
    /** 视频文件类型 */
    private val VIDEO_TYPES = arrayOf("video/*")
    
    /** 音频文件类型 */
    private val AUDIO_TYPES = arrayOf("audio/*")
    
        /** 文档文件类型 */
        private val DOCUMENT_TYPES = arrayOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"
        )
        
        /** PDF文件类型 */
        private val PDF_TYPES = arrayOf("application/pdf")
        
        /** 所有文件类型 */
        private val ALL_TYPES = arrayOf("*/*")
    }
    
    /** 单文件选择回调 */
    private var singleFileCallback: ((Uri?) -> Unit)? = null
    
    /** 多文件选择回调 */
    private var multiFileCallback: ((List<Uri>?) -> Unit)? = null
    
    /**
     * 创建单文件选择器
     * @param fragment Fragment实例
     * @param onFileSelected 文件选择回调
     * @return ActivityResultLauncher
     */
    fun registerSingleFilePicker(
        fragment: Fragment,
        onFileSelected: (Uri?) -> Unit
    ): ActivityResultLauncher<Intent> {
        singleFileCallback = onFileSelected
        
        // Registration must happen while the owner is being initialized, for example in a property
        // initializer or onCreate. registerForActivityResult throws if it is called once the owner
        // has been started.
        return fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleSingleResult(onFileSelected, result)
        }
    }
    
    /**
     * 创建多文件选择器（Fragment版本）
     * @param fragment Fragment实例
     * @param onFilesSelected 文件选择回调
     * @return ActivityResultLauncher
     */
    fun registerMultipleFilePickerFragment(
        fragment: Fragment,
        onFilesSelected: (List<Uri>?) -> Unit
    ): ActivityResultLauncher<Intent> {
        multiFileCallback = onFilesSelected
        
        return fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleMultipleResultFragment(onFilesSelected, result)
        }
    }
    
    /**
     * 创建多文件选择器（Activity版本）
     * @param context ComponentActivity实例
     * @param onFilesSelected 文件选择回调
     * @return ActivityResultLauncher
     */
    fun registerMultipleFilePicker(
        context: ComponentActivity,
        onFilesSelected: (List<Uri>?) -> Unit
    ): ActivityResultLauncher<Intent> {
        multiFileCallback = onFilesSelected
        
        return context.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleMultipleResultActivity(onFilesSelected, result)
        }
    }
    
    
        /**
         * 打开文件选择器（通用方法）
         * @param fileTypes 支持的文件类型
         * @param launcher ActivityResultLauncher
         */
        fun openFilePicker(
            fileTypes: Array<String>?,
            launcher: ActivityResultLauncher<Intent>
        ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (fileTypes.isNullOrEmpty()) {
                type = "*/*"
            } else {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, fileTypes)
            }
        }
            
            // Launch errors, for example when no activity can handle the intent, are printed and
            // not rethrown. In that case the callback is never called.
            try {
                launcher.launch(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    
    /**
     * 打开多文件选择器
     * @param fileTypes 支持的文件类型
     * @param launcher ActivityResultLauncher
     */
    /** Opens the picker for several files; the name the library page calls it by. */
    fun launchFilePicker(fileTypes: Array<String>?, launcher: ActivityResultLauncher<Intent>) =
        openMultipleFilePicker(fileTypes, launcher)

    /**
     * Builds the same intent as openFilePicker plus EXTRA_ALLOW_MULTIPLE. The launcher should come
     * from a multiple-file registration, because the single handler reads only data and never
     * looks at the clip list.
     */
    fun openMultipleFilePicker(
        fileTypes: Array<String>?,
        launcher: ActivityResultLauncher<Intent>
    ) {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                if (fileTypes.isNullOrEmpty()) {
                    type = "*/*"
                } else {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, fileTypes)
                }
                // 允许多选
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            
            launcher.launch(intent)
        } catch (e: Exception) {
            // On any failure, the single-file intent is tried with the same launcher. If that also
            // fails, its error is only printed.
            Logger.error("FilePickerHelper", "openMultipleFilePicker:exception!", e)
            // 降级处理，退回到单文件选择
            openFilePicker(fileTypes, launcher)
        }
    }
    
    /**
     * 处理单文件选择结果（Fragment版本）
     */
    private fun handleSingleResult(
        onFileSelected: (Uri?) -> Unit,
        result: ActivityResult
    ) {
        // The result code is not checked. A returned intent with no Uri, or no intent at all,
        // gives null.
        onFileSelected(result.data?.data)
    }
    
    /**
     * 处理多文件选择结果（Fragment版本）
     */
    private fun handleMultipleResultFragment(
        onFilesSelected: (List<Uri>?) -> Unit,
        result: ActivityResult
    ) {
        val data = result.data
        // When several files are chosen, the picker fills clipData, but a single pick may come
        // back only as data, so both are checked in that order. Example: three files give a
        // clipData with itemCount 3 and a list of three Uris. An empty clip gives an empty list,
        // not null.
        val uris = if (data?.clipData != null) {
            // 多选：从clipData获取
            val clipData = data.clipData!!
            (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        } else if (result.data?.data != null) {
            // 单选：从data获取
            listOf(result.data!!.data!!)
        } else {
            // Null, rather than an empty list, means there was no selection or the picker was
            // cancelled.
            null
        }
        onFilesSelected(uris)
    }
    
    /**
     * 处理多文件选择结果（Activity版本）
     */
    private fun handleMultipleResultActivity(
        onFilesSelected: (List<Uri>?) -> Unit,
        result: ActivityResult
    ) {
        val data = result.data
        // Uses the same extraction as the Fragment handler; only the registering owner differs.
        val uris = if (data?.clipData != null) {
            // 多选：从clipData获取
            val clipData = data.clipData!!
            (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        } else if (result.data?.data != null) {
            // 单选：从data获取
            listOf(result.data!!.data!!)
        } else {
            null
        }
        onFilesSelected(uris)
    }
}
