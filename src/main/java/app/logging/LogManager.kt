/*
 * Keeps process-wide logging switches and, while file logging is on, writes each published record
 * as one JSON line to a timestamped file, while a logcat child process copies system warnings and
 * errors to a second file. Loggers built here send their records back through isLoggable and
 * publish. startWritingLogsToFile always stops the previous session first, and stopping trims the
 * log directory in the background.
 */
package app.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.LogRecord
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LogManager {
    private var enabled = false
    var isEnabled : Boolean
        get() = enabled
        set(value) { enabled = value }
    private var fileLoggingEnabled = false
    var isFileLoggingEnabled : Boolean
        get() = fileLoggingEnabled
        set(value) { fileLoggingEnabled = value }
    private var logFile : File? = null
    private var fileHandler: FileHandler? = null
    private var logcatProcess: Process? = null
    /**
     * Each logger starts with no tag, and a null category becomes "Other".
     */
    fun createLogger(source: String, category: String? = null,baseUrl:String? = null): Logger {

        return Logger(source, category ?: "Other", null)
    }
    @JvmStatic fun getLogger(source: String, category: String? = null) = createLogger(source, category)
    fun get(source: String, category: String? = null) = createLogger(source, category)
    fun copyLogger(logger: Logger) = copy(logger)
    /**
     * A record passes only when its category is not excluded and its Android priority is at least
     * Log.DEBUG, so Log.VERBOSE is rejected here.
     */
    internal fun isLoggable(level: Int, category: String) : Boolean {
        return excludedCategories.firstOrNull { category  == it } == null && level >= Log.DEBUG
    }
    internal fun publish(record: LogRecord) {
        fileHandler?.publish(record)
    }
    private val excludedCategories = listOf("ANALYTICS")
    fun getLogFile(context: Context) : File? {
        // Restarts file logging if it was active and returns the previous log file
        return logFile?.also { startWritingLogsToFile(context) }
    }
    fun copy(logger: Logger): Logger { return Logger(logger.source,logger.category,logger.tag)
    }

    /**
     * Stopping first closes any earlier handler and logcat process; when file logging is disabled,
     * the method returns right after that stop.
     */
    fun startWritingLogsToFile(context: Context) {
        stopWritingLogsToFile(context)
        if(!fileLoggingEnabled) { return }
        logFile = createLogFile(context,null)
        fileHandler = FileHandler(logFile!!.absolutePath, true).also {
            it.formatter = JsonFormatter()
        }
        // This local shadows the field, so getLogFile never returns the logcat output file.
        val logFile = createLogFile(context,"system")
        // A failed exec leaves logcatProcess null instead of throwing, and app logging still
        // starts.
        logcatProcess = try {
            Runtime.getRuntime().exec("logcat -f ${logFile.absolutePath} -v time *:W")
        }catch (ignore:Exception) {
            null
        }
    }

    fun stopWritingLogsToFile(context: Context) {
        logcatProcess?.destroy()
        logcatProcess = null
        // Cleanup runs only once a handler exists, and it runs on the IO dispatcher so the caller
        // does not wait on listing and deleting files.
        fileHandler?.let {
            it.close()
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val directory = getLogDirectory(context)
                    val fileList = directory.listFiles()?.toMutableList() ?: mutableListOf()
                    var totalSize = fileList.sumOf { it.length() }
                    // Delete the oldest log files while the directory holds 5 MB or more
                    while (totalSize >= 5242880L && fileList.size > 1) {
                        // Example: A (2 MB, oldest), B (3 MB) and C (1 MB) total 6 MB; removing A
                        // leaves 4 MB, below 5242880, so the loop ends.
                        val file = fileList.minByOrNull { it.lastModified() } ?: break
                        if (!fileList.remove(file)) {
                            break
                        }
                        totalSize -= file.length()
                        deleteFile(file)
                    }
                }
            }
        }
    }

    /**
     * Each record becomes one JSON object plus a newline; date keeps raw epoch millis and
     * dateFormatted a day-month time with zone offset.
     */
    private class JsonFormatter : Formatter() {
        private val dateFormat = SimpleDateFormat("dd-MM HH:mm:ss:SSS Z", Locale.US)
        override fun format(record: LogRecord?): String {
            if (record == null) return ""
            val jsonObj = JSONObject().apply {
                put("level", record.level.name)
                put("date", record.millis)
                put("dateFormatted", dateFormat.format(Date(record.millis)))
                put("source", record.sourceClassName)
                put("message", record.message)
            }
            return "$jsonObj\n"
        }
    }
}
