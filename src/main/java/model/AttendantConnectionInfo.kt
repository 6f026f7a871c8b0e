/*
 * Immutable bundle of one attendant's meeting code, identity, presenter flag, token and optional
 * server addresses.
 */
package model

data class AttendantConnectionInfo(
    val meetingCode: String,
    val attendantId: String,
    val attendantLoginId: String?,
    val isPresenter: Boolean,
    val attendantName: String,
    val attendantEmail: String,
    val attendantLocation: String?,
    val attendantType: String,
    val token: String,
    val attendConnectionInfo: ServerAddresses?
)
