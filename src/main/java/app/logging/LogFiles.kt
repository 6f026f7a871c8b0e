package app.logging

import android.content.Context
import java.io.File
import java.io.IOException

const val logVersion = 0
private val illegalCharsPattern = Regex(pattern = "[/?%*\\\\\"'<>|!#$^&{}`~\\[\\]:;,]")
fun deleteFile(file: File) = deleteRecursively(file)
private fun deleteRecursively(file:File):Boolean {
    try {
        if (!file.exists()) return false
        if (file.isDirectory) {
            // Children are removed first because a directory can only be deleted once it is empty.
            file.listFiles()?.forEach(::deleteRecursively)
        }
        // The entry is renamed with a "_deleted" suffix and the renamed path is deleted; if the
        // rename fails nothing is removed and false is returned.
        val deleted = File(file.path + "_deleted")
        if(file.renameTo(deleted)) {
            return deleted.delete()
        }
        return false

    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}
fun getLogDirectory(context: Context, prefix: String? = null): File =
    File(context.filesDir, "${prefix ?: ""}appLogs").apply { mkdirs() }
fun createLogFile(context: Context, prefix: String?): File =
    File(getLogDirectory(context), "${prefix ?: ""}log_${System.currentTimeMillis()}.txt")

@Throws(IOException::class)
fun createUploadFile(context: Context,fileName:String, checkExists:(File)-> Boolean): File? {
    val directory = getLogDirectory(context, prefix = "upload_")
    // Characters in the pattern are stripped, so "a/b:c" becomes "abc".
    val normalizedName = fileName.replace(illegalCharsPattern, "")
    var file: File? = File(directory, "$normalizedName.json")
    var it = 1
    // Try numbered names until a free one is found, giving up after 50 attempts
    while(checkExists(file!!)) {
        file = File(directory, "${normalizedName}_$it.json")
        // Names up to "_49" are passed to checkExists; once the counter passes 50 the result is
        // null and no file is created.
        if(++it > 50) {
            file = null
            break
        }
    }
    file?.createNewFile()
    return file
}

/**
 * The folder of log files to send: file logging is restarted first, so the file being written is
 * closed and complete.
 */
fun Context.createLogArchive(): File {
    LogManager.getLogFile(this)
    return getLogDirectory(this)
}
