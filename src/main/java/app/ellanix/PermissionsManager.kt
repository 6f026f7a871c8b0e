/*
 * Requests a fixed set of runtime permissions for each request code and reports the outcome to a
 * stored callback. requestPermissions must run first: it stores the callback and either reports
 * success at once or starts the system request. The activity's result is then passed to
 * onRequestPermissionsResult, which calls the same callback.
 */
package app.ellanix

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.home.ui.HomeFragmentActions
import app.logging.LogManager
import com.necam.mobilemeetings.R

class PermissionsManager {
    /**
     * Replaced on every requestPermissions call, so only the latest caller hears the result.
     */
    private var callback: HomeFragmentActions? = null
    private val logger = LogManager.createLogger("PermissionsManager", "UI")
    private var pendingPermissions = mutableListOf<String>()

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // getOrNull counts a result missing from grantResults as declined instead of throwing.
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
                logger.info("Permission granted: $permission")
            } else {
                logger.info("Permission declined: $permission")
            }
        }

        // An empty result is reported as not handled, and no callback is made.
        if (permissions.isEmpty()) {
            return false
        }

        // Any request code with results returns true here, whether or not the permissions were
        // granted.
        return if (permissions.indices.all { PackageManager.PERMISSION_GRANTED == grantResults.getOrNull(it) }) {
            // All permissions are granted, proceed accordingly.
            callback?.onPermissionGranted()
            true
        } else {
            // At least one permission is denied, show the rationale.
            val explanationId = when (requestCode) {
                300 -> R.string.permission_explanation_camera_settings
                302 -> R.string.permission_explanation_meeting_settings_pre_oreo
                else -> R.string.permission_explanation_meeting_settings
            }
            callback?.onPermissionDenied(explanationId)
            true
        }
    }

    fun requestPermissions(activity: Activity?, requestCode: Int, action: HomeFragmentActions) {
        // The callback is stored before the activity check, so it is replaced even when nothing is
        // requested.
        callback = action
        activity ?: return
        val permissions = when (requestCode) {
            300 -> arrayOf(Manifest.permission.CAMERA)
            301 -> arrayOf(Manifest.permission.RECORD_AUDIO)
            302 -> arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE
            )

            else -> null
        }
        // An unknown request code returns silently and never calls back.
        permissions ?: return

        // Only permissions not yet held are asked for, so the later result holds just these.
        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(
                activity,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }.toMutableList()

        pendingPermissions = missingPermissions

        if (pendingPermissions.isEmpty()) {
            // Everything is already held, so success is reported synchronously and no system
            // dialog appears.
            callback?.onPermissionGranted()
        } else {
            ActivityCompat.requestPermissions(
                activity,
                pendingPermissions.toTypedArray(),
                requestCode
            )
        }
    }
}
