/*
 * Prefixes each tag with the logger's name, so name "net" and tag "http" give "net-http", and
 * passes the priority and message to whichever handler is current. The default handler routes
 * DEBUG, WARN and ERROR to the matching Logger level and any other priority to info.
 */
package logging

/** A logger whose output goes to a replaceable [LogHandler], each line tagged under [name]. */
class ElkLogging(private val name: String) {
    interface LogHandler {
        fun log(priority: Int, tag: String, message: String)
    }

    /** Hands the lines to [Logger]. */
    class DefaultLogHandler : LogHandler {
        override fun log(priority: Int, tag: String, message: String) {
            when (priority) {
                android.util.Log.DEBUG -> Logger.debug(tag, message)
                android.util.Log.WARN -> Logger.warn(tag, message)
                android.util.Log.ERROR -> Logger.error(tag, message)
                else -> Logger.info(tag, message)
            }
        }
    }

    /**
     * Volatile so a handler set on one thread is seen by calls made on other threads.
     */
    @Volatile
    private var handler: LogHandler = DefaultLogHandler()

    /**
     * A null handler is ignored and the current one stays in place.
     */
    fun setLogHandler(handler: LogHandler?) {
        if (handler != null) this.handler = handler
    }

    fun debug(tag: String, msg: String) = handler.log(android.util.Log.DEBUG, "$name-$tag", msg)

    fun info(tag: String, msg: String) = handler.log(android.util.Log.INFO, "$name-$tag", msg)

    fun warn(tag: String, msg: String) = handler.log(android.util.Log.WARN, "$name-$tag", msg)

    fun error(tag: String, msg: String) = handler.log(android.util.Log.ERROR, "$name-$tag", msg)
}
