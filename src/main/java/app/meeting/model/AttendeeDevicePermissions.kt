package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field is required and non-null, so the payload must contain all four keys and both device
 * names.
 */
@Suppress("KDocMissingDocumentation")
data class AttendeeDevicePermissions (
    @b_2("devicePermissions") val devicePermissions: DevicePermissions,
    @b_2("devices") val devices: Devices,
    @b_2("hasMicrophone") val hasMicrophone: Boolean,
    @b_2("hasCamera") val hasCamera: Boolean
) {
    /**
     * The device names are plain strings under "audioInputDevice" and "videoInputDevice" and are
     * never null.
     */
    data class Devices (
        @b_2("audioInputDevice") val audioInputDevice: String,
        @b_2("videoInputDevice") val videoInputDevice: String
    )
}
