/*
 * Extension functions on Context that start other apps through intents (dialer, browser, share
 * sheet, email client) and copy text to the clipboard. Launches go through startActivitySafely,
 * which catches a missing handler and shows a toast instead of crashing. sendLogsToEmail builds a
 * log archive and zips it off the main thread. It attaches the zip through a FileProvider URI, or
 * sends a plain mailto intent when zipping returns null.
 */
package app.email.domain

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import app.logging.createLogArchive
import com.necam.mobilemeetings.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Context.dialNumber(number:String) {
    // The number is URI-encoded so characters such as '#' or spaces survive inside the tel: URI,
    // and the chooser lets the user pick among dialer apps.
    val intent: Intent = Intent.createChooser(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}")), null)
    startActivitySafely(intent)
}

/**
 * Any exception from the package manager, not just NameNotFoundException, counts as not installed.
 */
fun Context.isPackageInstalled(pkg: String): Boolean {
    var isInstalled = true
    try {
        packageManager.getPackageInfo(pkg, 0)
    } catch (e: Exception) {
        isInstalled = false
    }
    return isInstalled
}

fun Context.copyToClipboard(label: String, text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText(label, text)
    clipboard?.setPrimaryClip(clip)
}

/**
 * The toast appears only when startActivity throws ActivityNotFoundException; any other exception
 * still reaches the caller.
 */
fun Context.startActivitySafely(intent: Intent) {
    var activityFound = false
    try {
        startActivity(intent)
        activityFound = true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }

    if (!activityFound) {
        showToast(getString(R.string.no_activity_found))
    }
}

fun Context.openUrl(url: String) = startActivitySafely(Intent(Intent.ACTION_VIEW, url.toUri()))

/**
 * Runs on the immediate main dispatcher, so there is no redispatch when the caller is already on
 * main, and switches to IO only for zipping.
 */
suspend fun Context.sendLogsToEmail(text: String?, subjectDetail: String) = withContext(Dispatchers.Main.immediate) {
    val logFiles = createLogArchive()
    val zipFile = withContext(Dispatchers.IO) { logFiles.zipFiles("Logs.zip") }

    val subject = "${getString(R.string.app_name)} feedback v.1.228.2 - $subjectDetail"

    // Without an attachment, ACTION_SENDTO with mailto: limits handlers to email apps; with one,
    // ACTION_SEND plus a MIME type is used so EXTRA_STREAM can be carried.
    val intent: Intent = if (zipFile == null) {
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    } else {
        Intent(Intent.ACTION_SEND, Uri.parse("mailto:")).apply {
            type = "text/plain"
        }
    }

    val recipients = arrayOf("feedback@mail.example")
    intent.putExtra(Intent.EXTRA_EMAIL, recipients)

    if (subject.isNotEmpty()) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    if (!text.isNullOrEmpty()) {
        intent.putExtra(Intent.EXTRA_TEXT, text)
    }

    if (zipFile != null) {
        // getUriForFile throws IllegalArgumentException when the zip lies outside the paths
        // exposed by the provider registered under this authority.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@sendLogsToEmail, "com.example.meetings.files", zipFile))
    }

    startActivitySafely(intent)
}

/**
 * The title default is resolved from resources on each call, and the subject extra is put even
 * when it is empty.
 */
fun Context.shareText(subject: String = "", text: String, title: String = getString(R.string.share_chooser_title)) {
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }

    val shareIntent = Intent.createChooser(sendIntent, title)
    this.startActivitySafely(shareIntent)
}

fun Context.openPlayStore(pkg:String) = startActivitySafely(
        Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=${pkg}".toUri())
)
