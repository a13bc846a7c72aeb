/*
 * Maps bridge method names to handler instances. createDefault fills a mutable map with nine
 * built-in name-to-handler pairs, and registerHandlers merges more entries into that same map.
 * findHandler does an exact, case-sensitive key lookup and returns null for a name that is not
 * registered.
 */
package bridge

import infohandler.AppInfoHandler
import infohandler.AppSettingHandler
import infohandler.DeviceIdHandler
import infohandler.EnvHandler
import infohandler.SystemInfoHandler
import uihandler.HideLoadingHandler
import uihandler.PrintLogHandler
import uihandler.ShowLoadingHandler
import uihandler.ShowToastHandler

/**
 * 处理器注册表
 * 管理方法名到处理器的映射关系
 */
class HandlerRegistry private constructor(
    private val handlers: MutableMap<String, MethodHandler>
) {

    fun findHandler(method: String): MethodHandler? = handlers[method]

    fun registerHandlers(newHandlers: Map<String, MethodHandler>) {
        // putAll replaces any handler already stored under the same name, so added entries
        // override the built-in ones.
        handlers.putAll(newHandlers)
    }
    companion object {
        /**
         * 创建默认的处理器注册表
         */
        fun createDefault(): HandlerRegistry {
            return HandlerRegistry(
                mutableMapOf<String, MethodHandler>(
                    "getAppInfo" to AppInfoHandler(),
                    "getAppSetting" to AppSettingHandler(),
                    "getSystemInfo" to SystemInfoHandler(),
                    "getDeviceId" to DeviceIdHandler(),
                    "getEnv" to EnvHandler(),
                    "printLog" to PrintLogHandler(),
                    "showToast" to ShowToastHandler(),
                    "showLoading" to ShowLoadingHandler(),
                    "hideLoading" to HideLoadingHandler()
                        )
            )
        }
    }
}
