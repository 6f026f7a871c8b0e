package network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource

/**
 * Body of a response made up on the client when a request could not be sent or authorised; its
 * text is the given error code.
 */
class ErrorResponseBody(private val errorCode: Int) : ResponseBody() {

    private val content = Buffer().writeUtf8(errorCode.toString())
    private val length = content.size

    override fun contentType(): MediaType = "text/plain".toMediaType()

    override fun contentLength(): Long = length

    override fun source(): BufferedSource = content
}
