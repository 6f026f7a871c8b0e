/*
 * Gson model of an attendee's device state: permissions, the chosen input devices, and whether a
 * microphone and a camera are present.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

@Suppress("KDocMissingDocumentation")
data class AttendeeDevicePermissions (
    @SerializedName("devicePermissions") val devicePermissions: DevicePermissions,
    @SerializedName("devices") val devices: Devices,
    @SerializedName("hasMicrophone") val hasMicrophone: Boolean,
    @SerializedName("hasCamera") val hasCamera: Boolean
) {
    /**
     * Holds the names of the selected audio and video input devices, read from the JSON object
     * under the key devices.
     */
    data class Devices (
        @SerializedName("audioInputDevice") val audioInputDevice: String,
        @SerializedName("videoInputDevice") val videoInputDevice: String
    )
}
