// Stand-in for the speech vendor SDK's log hook (sdklog.SdkLogHandler): receives the SDK's log
// lines by level.
package sdklog

interface SdkLogHandler {
    fun v(tag: String?, msg: String?)
    fun d(tag: String?, msg: String?)
    fun i(tag: String?, msg: String?)
    fun w(tag: String?, msg: String?)
    fun e(tag: String?, msg: String?)
}
