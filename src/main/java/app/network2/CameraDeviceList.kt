/*
 * Lists the device's cameras for WebRTC capture, pairing each enumerated name with whether it
 * faces front; without the camera system feature no enumerator is created and the list stays
 * empty.
 */
package app.network2

import android.content.Context
import android.content.pm.PackageManager
import app.camera.CameraInfo
import org.webrtc.Camera2Enumerator

class CameraDeviceList(context: Context) {

  private val hasCamera: Boolean by lazy {
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
  }

  private val enumerator: Camera2Enumerator? by lazy {
    if (hasCamera) Camera2Enumerator(context) else null
  }

  /**
   * Built once on first read, so cameras added or removed later are not reflected.
   */
  val devices: List<CameraInfo> by lazy {
    buildList {
      enumerator?.deviceNames?.forEach {
        val isFront = enumerator!!.isFrontFacing(it)
        add(CameraInfo(deviceName = it, isFront))
      }
    }
  }
}
