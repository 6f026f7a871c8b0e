/*
 * Each character is an independent uniform pick from the 62-character alphabet, using one shared
 * SecureRandom.
 */
package app.meeting.rtc

import java.security.SecureRandom

private const val RANDOM_STRING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private val random = SecureRandom()

/**
 * A random string of [length] letters and digits, e.g. to keep a request URL from being cached.
 */
fun randomString(length: Int): String =
    String(CharArray(length) { RANDOM_STRING_CHARS[random.nextInt(RANDOM_STRING_CHARS.length)] })
