/*
 * Every public entry point ends in write, which chooses the tag and the text and prints them
 * through Log.println at that call's priority. Most names are aliases for the verbose, debug,
 * info, warn and error levels. JvmOverloads lets Java callers leave out the message or the
 * throwable.
 */
package logging

import android.util.Log

/**
 * The app's log. Each call takes a tag and a message; a call with one text logs it under the
 * default tag.
 */
object Logger {
    private const val DEFAULT_TAG = "Readify"

    private fun write(priority: Int, tag: String?, message: Any?, throwable: Throwable? = null) {
        // With no message, the tag argument is the text and it is logged under DEFAULT_TAG, so
        // d("start") prints "start" under that tag. With a message, a null tag also falls back to
        // DEFAULT_TAG, and the message is printed via toString.
        val (t, m) = if (message == null) DEFAULT_TAG to tag.orEmpty() else (tag ?: DEFAULT_TAG) to message.toString()
        // A throwable's stack trace is appended after a newline.
        Log.println(priority, t, if (throwable == null) m else m + "\n" + Log.getStackTraceString(throwable))
    }

    @JvmStatic @JvmOverloads fun v(tag: String, message: Any? = null) = write(Log.VERBOSE, tag, message)
    @JvmStatic @JvmOverloads fun verbose(tag: String, message: Any? = null) = v(tag, message)
    /**
     * Only d and debug accept a null tag; with no message as well, an empty line is logged under
     * the default tag.
     */
    @JvmStatic @JvmOverloads fun d(tag: String?, message: Any? = null) = write(Log.DEBUG, tag, message)
    @JvmStatic @JvmOverloads fun debug(tag: String?, message: Any? = null) = d(tag, message)
    @JvmStatic @JvmOverloads fun log(tag: String, message: Any? = null) = d(tag, message)
    @JvmStatic @JvmOverloads fun logEvent(tag: String, message: Any? = null) = d(tag, message)
    @JvmStatic @JvmOverloads fun i(tag: String, message: Any? = null) = write(Log.INFO, tag, message)
    @JvmStatic @JvmOverloads fun info(tag: String, message: Any? = null) = i(tag, message)
    /**
     * Warning and error forms can attach a throwable.
     */
    @JvmStatic @JvmOverloads fun w(tag: String, message: Any? = null, throwable: Throwable? = null) = write(Log.WARN, tag, message, throwable)
    @JvmStatic @JvmOverloads fun warn(tag: String, message: Any? = null, throwable: Throwable? = null) = w(tag, message, throwable)
    @JvmStatic @JvmOverloads fun e(tag: String, message: Any? = null, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic @JvmOverloads fun error(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    @JvmStatic @JvmOverloads fun errorWithTag(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    @JvmStatic @JvmOverloads fun errorWithThrowable(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    @JvmStatic @JvmOverloads fun exception(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    @JvmStatic @JvmOverloads fun logException(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    @JvmStatic @JvmOverloads fun logError(tag: String, message: Any? = null, throwable: Throwable? = null) = e(tag, message, throwable)
    /**
     * The only debug form that carries a throwable; the other debug aliases cannot pass one.
     */
    @JvmStatic fun d(tag: String, message: Any?, throwable: Throwable?) = write(Log.DEBUG, tag, message, throwable)
}

/** Logs [message] under this tag. */
fun String.log(message: String) = Logger.d(this, message)

fun logd(tag: String, message: String) = Logger.d(tag, message)

/**
 * Logged at error level with no throwable.
 */
fun logError(tag: String, message: String) = Logger.e(tag, message)
