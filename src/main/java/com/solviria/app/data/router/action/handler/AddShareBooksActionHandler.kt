/*
 * Handles the addBooks and openapp actions by adding a share's books through the share use case.
 * Unless the request came from the web bridge, it then opens the home screen. If either id is
 * missing, it stops early with PARAM_ERROR. Otherwise the work runs on the application scope, and
 * the callback gets SUCCESS or EXECUTE_FAILED once the use case returns.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import qg.IntentLauncher

class AddShareBooksActionHandler(
    private val applicationScope: CoroutineScope,
    private val shareUserCase: ShareUserCase,
) : ActionHandler {

    override fun canHandle(action: String): Boolean {
        return action == "addBooks" || action == "openapp"
    }

    override fun handle(context: Context, request: ActionRequest) {
        val params = request.params
        val source = request.source
        // bookids is comma-separated and blanks are dropped, so "a,,b" gives [a, b] while ","
        // gives an empty list, which the check below treats as missing.
        val bookIds = params["bookids"]?.split(",")?.filter { it.isNotBlank() }
        val shareId = params["shareId"]
        val open = params["open"]
        Logger.debug(TAG, "handle: add share books action,shareId=$shareId,bookIds=$bookIds,open=$open")
        // A missing or empty shareId or book list gives PARAM_ERROR. Outside the web bridge, the
        // home screen still opens with its default launch arguments.
        if (bookIds.isNullOrEmpty() || shareId.isNullOrEmpty()) {
            if (source != RouteSource.WEB_JS_BRIDGE) {
                val intent = HomeActivity.buildLaunchIntent()
                IntentLauncher.launch(intent, context)
            } else {
                Logger.info(TAG, "handle 111: source from WEB_JS_BRIDGE, no need to navigate to home page")
            }
            request.callback?.invoke(RouteResult.PARAM_ERROR)
            return
        }
        // Runs asynchronously, so handle returns before the callback fires on this path.
        applicationScope.launch {
            val result = shareUserCase.addShareBooks(shareId, bookIds)
            Logger.verbose(TAG, "handle: result=$result")
            if (result is Result.Success) {
                val addedBookIds = result.data
                var openTargetBookId: String? = null
                if (addedBookIds.isNotEmpty()) {
                    // Only the first added id is opened, and only when open parses as true.
                    // toBoolean ignores case, so "TRUE" opens the book, while "1" or "yes" do not.
                    openTargetBookId = if (open != null && open.toBoolean()) addedBookIds[0] else null
                }
                Logger.info(
                    TAG,
                    "handle: addShareBooks result=$addedBookIds,openBookId=$openTargetBookId"
                )
                // Outside the web bridge, the home screen opens on the library tab, with the
                // target book if one was chosen. The callback gets SUCCESS either way.
                if (source != RouteSource.WEB_JS_BRIDGE) {
                    //继转进入主页
                    val intent = HomeActivity.buildLaunchIntent(
                        openBookId = openTargetBookId,
                        openTabName = "library",
                    )
                    IntentLauncher.launch(intent, context)
                } else {
                    Logger.info(TAG, "handle 222: source from WEB_JS_BRIDGE, no need to navigate to home page")
                }
                request.callback?.invoke(RouteResult.SUCCESS)
            } else {
                // Any result that is not Success maps to EXECUTE_FAILED, and no screen is opened.
                request.callback?.invoke(RouteResult.EXECUTE_FAILED)
            }
        }
    }

    companion object {
        private const val TAG = "AddShareBooksActionHand"
    }
}
