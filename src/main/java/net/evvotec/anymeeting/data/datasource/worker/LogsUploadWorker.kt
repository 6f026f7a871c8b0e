/*
 * Packages a local log file into a JSON document, zips it and uploads it to Firebase Storage under
 * logs_v2/Android as a WorkManager job. doWork reads the file path and meeting details from
 * inputData and requires a non-empty file and the uploadFireStoreLogs remote flag. It writes an
 * info header from buildLogsPayload followed by each log line as an array element. createLogFile
 * chooses an output name that is free both locally and on the server. Both the JSON file and the
 * archive are deleted after use, and storage errors decide between retry and failure.
 */
package net.evvotec.anymeeting.data.datasource.worker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.work.WorkerParameters
import androidx.work.Worker
import analytics.Analytics
import app.email.domain.deleteFileTree
import app.email.domain.zipFiles
import app.logging.createUploadFile
import app.meeting.model.MeetingSecuritySettings
import app.meeting.rtc.RemoteConfig
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.ktx.storage
import net.evvotec.anymeeting.AppBuildInfo
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class LogsUploadWorker(
    private val appContext: Context,
    workParams: WorkerParameters
) : Worker(appContext, workParams) {

    companion object {
        /**
         * Each permission is reported in user_permissions as "granted" or "declined".
         */
        private val requiredPermissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
        )
    }

    /**
     * Missing string inputs read as null, and JSONObject.put with a null value leaves that key out
     * of its section.
     */
    private fun buildLogsPayload(): JSONObject = JSONObject().apply {
        put(
            "logs_info",
            JSONObject().apply {
                put("platform", "android")
                // The device is written as one bracketed string, not as a JSON array.
                put("device", "[${Build.MANUFACTURER}, ${Build.MODEL}, ${Build.DEVICE}]")
                put("os_version", Build.VERSION.SDK_INT)
                put("configuration", AppBuildInfo.getConfiguration())
                put("app_name", "DemoConference")
                put("debug", false)
                put("version", "1.228.2")
            }
        )

        put(
            "meeting_info",
            JSONObject().apply {
                put("code", inputData.getString("code"))
                put("email", inputData.getString("email"))
                put("name", inputData.getString("name"))
                put("attendee_id", inputData.getString("attendee_id"))
            }
        )

        put(
            "user_permissions",
            JSONObject().apply {
                requiredPermissions.forEach {
                    val isGranted = ContextCompat.checkSelfPermission(appContext, it) ==
                    PackageManager.PERMISSION_GRANTED
                    put(it, if (isGranted) "granted" else "declined")
                }
            }
        )

        put(
            "general_settings",
            JSONObject().apply {
                // Absent boolean inputs fall back to true for enable_dscp and false for
                // ice_transports_relay.
                put(
                    "enable_dscp",
                    inputData.getBoolean("enable_dscp", true)
                )
                put(
                    "ice_transports_relay",
                    inputData.getBoolean("ice_transports_relay", false)
                )
                put("video_quality_cellular", inputData.getString("video_quality_cellular"))
                put("video_quality_wifi", inputData.getString("video_quality_wifi"))
            }
        )

        // The security section is written only when is_host is true.
        if (inputData.getBoolean("is_host", false)) {
            put(
                "security_settings",
                JSONObject().apply {
                    // Defaults come from a freshly built MeetingSecuritySettings, so absent keys
                    // report its default values.
                    put(
                        "can_mute_others",
                        inputData.getBoolean("can_mute_others", MeetingSecuritySettings().canMuteOthers)
                    )
                    put(
                        "auto_lock_meeting",
                        inputData.getBoolean("auto_lock_meeting", MeetingSecuritySettings().autoLockMeeting)
                    )
                    put(
                        "can_unmute_audio",
                        inputData.getBoolean("can_unmute_audio", MeetingSecuritySettings().canUnmuteAudio)
                    )
                    put(
                        "can_share_screen_or_video",
                        inputData.getBoolean("can_share_screen_or_video", MeetingSecuritySettings().canShareScreenOrVideo)
                    )
                    put(
                        "can_unmute_webcam",
                        inputData.getBoolean("can_unmute_webcam", MeetingSecuritySettings().canUnmuteWebcam)
                    )
                }
            )
        }
    }

    private fun createLogFile(): File? {
        var emailFileName = inputData.getString("email") ?: "unknown"
        if (emailFileName.length > 100) {
            emailFileName = emailFileName.substring(0, 100)
        }
        val codeFileName = inputData.getString("code") ?: "000-000-000"
        // A name is taken when the file exists locally or its archive is already on the server
        return createUploadFile(appContext, "${emailFileName}_$codeFileName") { candidate ->
            if (!candidate.exists()) {
                val serverFileName = "${candidate.nameWithoutExtension}.zip"
                val reference = Firebase.storage.reference.child("logs_v2/Android/$serverFileName")
                // A successful metadata fetch means the archive exists. Any error other than
                // object-not-found also counts as taken, so a failed lookup never reuses a name.
                try {
                    Tasks.await(reference.metadata)
                    true
                } catch (error: Exception) {
                    (error.cause as? StorageException)?.errorCode != StorageException.ERROR_OBJECT_NOT_FOUND
                }
            } else {
                true
            }
        }
    }

    override fun doWork(): Result {
        // Only a regular file longer than zero bytes is kept; anything else leaves file null.
        val file = inputData.getString("file")?.let {
            File(it).takeIf { it.isFile && it.length() > 0 }
        }
        // Integer division gives whole KiB, so 3000 bytes gives 2, and a file under 1024 bytes
        // gives 0 and logs no event.
        val fileSize = (file?.length() ?: 0L) / 1024

        if (fileSize > 0) {
            Analytics.logEvent("Mobile App - Logs file upload") { putLong("size", fileSize) }
        }

        // Returns failure rather than retry, so a missing file or a disabled flag does not
        // reschedule the work.
        if (file == null || RemoteConfig.getBoolean("uploadFireStoreLogs").not()) {
            return Result.failure()
        }

        val newFile = try {
            createLogFile()?.apply {
                BufferedWriter(OutputStreamWriter(FileOutputStream(this), Charsets.UTF_8)).let {

                    // The result has the shape {"info": payload, "log": [lines]}. Each line is
                    // inserted unchanged, so it must already be a JSON value for the document to
                    // parse.
                    it.write("{\n\"info\": ${buildLogsPayload()},\n\"log\": [\n")

                    var first = true
                    // A separator goes before every line except the first, so three lines get two
                    // ",\n" separators.
                    file.forEachLine { line ->
                        if (first.not()) {
                            it.write(",\n")
                        } else {
                            first = false
                        }
                        it.write(line)
                    }
                    it.write("\n]\n}")
                    // Flushing writes the buffered text to disk before zipFiles reads the file.
                    it.flush()
                }
            }
        } catch (error: Exception) {
            error.printStackTrace()
            // An exception while creating or writing the file, or a null name from createLogFile,
            // ends the work with failure.
            null
        } ?: return Result.failure()

        // The archive takes the JSON file's base name, which matches the server name that
        // createLogFile checked.
        val zippedFile = newFile.zipFiles("${newFile.nameWithoutExtension}.zip")
            ?: return Result.failure()

        // Once zipped, the plain JSON file is removed, so only the archive remains.
        newFile.deleteFileTree()

        val firebaseRef = Firebase.storage.reference.child("logs_v2/Android/${zippedFile.name}")

        return try {
            // Tasks.await blocks this worker thread until the upload ends and wraps errors, which
            // is why the code checks the cause below.
            Tasks.await(firebaseRef.putFile(zippedFile.toUri()))
            zippedFile.deleteFileTree()
            Result.success()
        } catch (error: Exception) {
            error.printStackTrace()

            // The archive is deleted on failure as well; a retry rebuilds it from the input file.
            zippedFile.deleteFileTree()

            val code = (error.cause as? StorageException)?.errorCode
            // Only retry-limit and invalid-checksum storage errors are retried; every other error
            // is final.
            when (code) {
                StorageException.ERROR_RETRY_LIMIT_EXCEEDED,
                StorageException.ERROR_INVALID_CHECKSUM -> Result.retry()
                else -> Result.failure()
            }
        }
    }
}
