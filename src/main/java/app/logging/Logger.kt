/*
 * Wraps Android logging for one source and category: each level method passes into log, which asks
 * LogManager whether the record passes and prefixes the optional tag. It then sends the record to
 * Logcat when isEnabled is set and to the file handler when isFileLoggingEnabled is set. The
 * long-named methods forward to the one-letter ones.
 */
package app.logging

import android.util.Log
import java.util.logging.Level
import java.util.logging.LogRecord

/**
 * The constructor is internal, so instances come from LogManager, and all three properties stay
 * mutable.
 */
class Logger internal constructor(
    var source: String,
    var category: String,
    var tag: String?,
) {

    /**
     * A null message is logged as an empty string, and a null category falls back to the logger's
     * own.
     */
    @JvmOverloads fun d(message: String?, throwable:Throwable? = null,category: String? = null) {
        log(Log.DEBUG, category?:this.category, message?:"", throwable)
    }
    @JvmOverloads fun e(message:String?, throwable: Throwable? = null, category: String? = null) {
        log(Log.ERROR,this.category,message?:"",throwable)
    }
    @JvmOverloads fun i(message: String?, throwable: Throwable? = null, category: String? = null) {
        log(Log.INFO,category?:this.category,message?:"",null)
    }
    @JvmOverloads fun v(message: String?, throwable: Throwable? = null, category: String? = null) {
        log(Log.VERBOSE,this.category,message?:"",null)
    }

    @JvmOverloads fun w(message:String?,throwable: Throwable? = null, category: String? = null) {
        log(Log.WARN,this.category,message?:"",throwable)
    }

    @JvmOverloads fun log(message: String?, throwable: Throwable? = null) = d(message, throwable)
    @JvmOverloads fun debug(message: String?, throwable: Throwable? = null) = d(message, throwable)
    @JvmOverloads fun info(message: String?, throwable: Throwable? = null) = i(message, throwable)
    @JvmOverloads fun warn(message: String?, throwable: Throwable? = null) = w(message, throwable)
    @JvmOverloads fun error(message: String?, throwable: Throwable? = null) = e(message, throwable)
    @JvmOverloads fun verbose(message: String?, throwable: Throwable? = null) = v(message, throwable)

    /**
     * Example: tag "Net", category "Other" and message "hi" give "Net hi" in Logcat under tag
     * "Other", and "[Other] Net hi" in the file record.
     */
    fun log(priority: Int, category:String, message: String, throwable: Throwable?) {
        if (!LogManager.isLoggable(priority, category)) return
        // A null or empty tag adds nothing, not even the space.
        val defaultTag = if (!tag.isNullOrEmpty()) "$tag " else ""
        val finalMessage = defaultTag + message
        if (LogManager.isEnabled) {
            when (priority) {
                Log.VERBOSE -> Log.v(category, finalMessage, throwable)
                Log.DEBUG -> Log.d(category, finalMessage, throwable)
                Log.INFO -> Log.i(category, finalMessage, throwable)
                Log.WARN -> Log.w(category, finalMessage, throwable)
                Log.ERROR -> Log.e(category, finalMessage, throwable)
            }
        }
        if (LogManager.isFileLoggingEnabled) {
            // ASSERT also maps to SEVERE, and any unknown priority maps to FINEST.
            val level = when (priority) {
                Log.VERBOSE -> Level.FINER
                Log.DEBUG -> Level.FINE
                Log.INFO -> Level.INFO
                Log.WARN -> Level.WARNING
                Log.ERROR -> Level.SEVERE
                Log.ASSERT -> Level.SEVERE
                else -> Level.FINEST
            }
            val record = LogRecord(level, "[$category] $finalMessage")
            // JsonFormatter writes this value as the record's source field.
            record.sourceClassName = source
            record.thrown = throwable
            LogManager.publish(record)
        }
    }


}
