/*
 * Receives a file that another app shares or opens with this app, and waits until the app
 * container reports it is initialized before acting. The Uri taken from the intent goes first to
 * the container's route handler. If there is no handler or the result is UNSUPPORTED, the content
 * is copied on the IO dispatcher into the cache directory, and its file Uri is passed to
 * HomeActivity's default launch intent. A non-cancelable loading dialog stays up from onCreate
 * until the activity finishes, and copyJob keeps the copy from starting twice.
 */
package com.solviria.app.page.external

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.router.RouteRequest
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import com.solviria.app.di.AppContainer
import com.solviria.app.page.home.HomeActivity
import dialog.DialogAction
import dialog.dismissLoadingDialog
import dialog.showLoadingDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import uistate.IntentLauncher

/**
 * 处理外部应用通过 **Share Target / VIEW Intent** 分享文件到本应用的场景。
 *
 * 功能说明：
 * - 支持 `ACTION_SEND`（接收其他应用的分享文件）
 * - 支持 `ACTION_VIEW`（接收文件管理器点击打开的文件）
 * - 先交给路由器处理；路由器不支持时，将外部文件 Uri 复制到应用私有缓存区，并跳转至 [HomeActivity] 的默认入口
 */
class ShareReceiveActivity : AppCompatActivity() {

    /**
     * Set only when the copy coroutine starts. It stops later initState emissions or lifecycle
     * restarts from handling the intent again, and it tells handleExternalIntent that the
     * coroutine will dismiss the dialog and finish.
     */
    private var copyJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoadingDialog(this, DialogAction.Options(cancelable = false))

        lifecycleScope.launch {
            // Collection restarts each time the activity returns to STARTED, so
            // handleExternalIntent can be reached more than once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                BaseApp.getInstance().getAppContainer().initState().collect {
                    Logger.info(TAG, "initState: initialized=$it")
                    if (it) handleExternalIntent()
                }
            }
        }
    }

    /**
     * 使用路由器处理 URL。
     */
    private fun routeExternalUri(uri: Uri, onResult: (Boolean?) -> Unit) {
        val container = BaseApp.getInstance().getAppContainer() as? AppContainer
        val routeHandler = container?.routeHandler()
        // A null result means no router is available; handleExternalIntent treats it like
        // UNSUPPORTED and falls back to copying.
        if (routeHandler == null) {
            onResult(null)
            return
        }
        // Any RouteResult other than UNSUPPORTED is reported as true, meaning the Uri was handled
        // and nothing is copied.
        routeHandler.route(
            context = this,
            request = RouteRequest(
                url = uri.toString(),
                source = RouteSource.EXTERNAL_SCHEME,
                callback = { result ->
                    onResult(result != RouteResult.UNSUPPORTED)
                },
            ),
        )
    }

    private fun copyUriToCache(uri: Uri): File {
        // A null stream becomes an exception that the copy coroutine catches, so the activity
        // still closes.
        val inputStream = contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开 Uri: $uri")

        // A file already in the cache with the same name is overwritten by the copy below.
        val fileName = queryDisplayName(uri)
            ?: "shared_${System.currentTimeMillis()}"

        // 只取文件名部分，保证写入位置在缓存目录内
        val outFile = File(cacheDir, File(fileName).name)
        // Both streams are closed by use, even if copyTo throws.
        inputStream.use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile
    }

    /**
     * 从 content:// Uri 提取原始文件名，取不到时使用路径的最后一段。
     */
    private fun queryDisplayName(uri: Uri): String? {
        var name: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Only the first row is read; a provider without a DISPLAY_NAME column leaves name
                // null.
                if (nameIndex != -1 && cursor.moveToFirst()) {
                    name = cursor.getString(nameIndex)
                }
            }
        }
        if (name == null) {
            // For a path "/docs/report.pdf" this yields "report.pdf"; a path without '/' is
            // returned whole.
            name = uri.path?.substringAfterLast('/')
        }
        return name
    }

    private fun toFileUri(file: File): Uri? {
        return Uri.fromFile(file)
    }

    /**
     * 从 Intent 中提取分享的文件 Uri。
     */
    private fun extractSharedUri(intent: Intent): Uri? {
        return when (intent.action) {
            Intent.ACTION_VIEW -> intent.data

            Intent.ACTION_SEND -> {
                // ACTION_SEND 携带 EXTRA_STREAM 作为 Parcelable
                val stream = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )
                // If EXTRA_STREAM is absent, the Uri of the first ClipData item is used instead.
                stream ?: intent.clipData?.getItemAt(0)?.uri
            }

            else -> null
        }
    }

    private fun handleExternalIntent() {
        // Once the copy has started, repeated calls do nothing.
        if (copyJob != null) return
        Logger.info(TAG, "handleExternalIntent,intent=$intent")
        val uri = extractSharedUri(intent)

        if (uri != null) {
            try {
                // The outer try only covers exceptions thrown while the router is being called;
                // failures inside the copy coroutine are caught there.
                routeExternalUri(uri) { processed ->
                    if (processed == true) return@routeExternalUri
                    // The copy and the launch run in lifecycleScope, so they are cancelled if the
                    // activity is destroyed; only the file I/O moves to Dispatchers.IO.
                    copyJob = lifecycleScope.launch {
                        try {
                            val imported = withContext(Dispatchers.IO) { copyUriToCache(uri) }
                            Logger.info(TAG, "handleExternalIntent: 文件已保存: ${imported.name}")
                            val fileUri = toFileUri(imported)
                            if (fileUri == null) {
                                Logger.warn(TAG, "handleExternalIntent: uri is null")
                            } else {
                                IntentLauncher.launch(
                                    HomeActivity.createDefaultLaunchIntent(fileUri),
                                    this@ShareReceiveActivity,
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.warn(TAG, "handleExternalIntent: 文件处理失败: ${e.message}")
                        }
                        // This runs after both success and a caught failure, so the dialog is
                        // closed either way.
                        dismissLoadingDialog(this@ShareReceiveActivity)
                        finish()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.warn(TAG, "handleExternalIntent: 文件处理失败: ${e.message}")
            }
        } else {
            Logger.warn(TAG, "handleExternalIntent: 未获取到文件")
        }

        // 关闭本 Activity
        if (copyJob != null) return
        // copyJob is null here unless the router callback has already started the copy coroutine,
        // which then dismisses the dialog and finishes the activity itself.
        dismissLoadingDialog(this)
        finish()
    }
    companion object {

        /**
         * This tag is used by every Logger call in this activity.
         */
        private const val TAG = "ShareReceiveActivity"
    }
}
