/*
 * Rewrites the SDP text inside WebRTC SessionDescription objects. Each function splits the text
 * into lines or runs a regex over it, edits the result and returns a new description of the same
 * type. preferCodec removes every listed video codec except the chosen one, together with the
 * payloads that point to them through apt=. addNackFeedback adds opus NACK lines, and
 * prioritizeH264 moves the H264 baseline payload's lines in front of the other H264 entries.
 * preferCodec and prioritizeH264 share extractCodecLines, which deletes a payload's rtpmap,
 * rtcp-fb and fmtp lines from the list in place and returns them.
 */
package app.meeting.rtc

import app.video.codec.CodecType
import org.webrtc.SessionDescription

/**
 * Compared against CodecType.name, and every name here that differs from the chosen codec is
 * removed by preferCodec.
 */
private val codecNames = listOf("H264", "H265", "VP8", "VP9", "AV1")

private val ssrcGroupPattern = "a=ssrc-group:FID (\\d+) (\\d+)".toRegex()

private val videoSectionPattern = "m=video .*".toRegex(RegexOption.DOT_MATCHES_ALL)

private val h264BaselinePattern =
    "a=fmtp:(\\d+).*\\Qprofile-level-id=42\\E.*".toRegex(RegexOption.DOT_MATCHES_ALL)

/**
 * Group 1 captures the payload number, and group 2 captures the encoding token up to the next
 * whitespace, for example 111 and opus/48000/2.
 */
private val opusRtpmapPattern = "a=rtpmap:(\\d+) (opus\\S*)".toRegex(RegexOption.DOT_MATCHES_ALL)

fun SessionDescription.preferCodec(codecType: CodecType): SessionDescription {
    // lines() splits on both \r\n and \n, and the list is later joined with \n.
    val lines = description.lines().toMutableList()
    // If codecType.name is none of the five names, all five codecs are removed.
    val remainingCodecs = codecNames.filter { it != codecType.name }

    val allPayloadTypes = mutableListOf<String>()
    var rateMapPayloadRegex =
        "a=rtpmap:(\\d+) (${remainingCodecs.joinToString("|")}).*".toRegex(setOf(RegexOption.DOT_MATCHES_ALL))

    for (line in lines) {
        val matchResult = rateMapPayloadRegex.find(line) ?: continue
        if (matchResult.groups.count() > 1) {
            allPayloadTypes.add(matchResult.groups[1]?.value ?: continue)
        }
    }

    if (allPayloadTypes.isNotEmpty()) {
        // Find the payload types associated (apt=) with the removed ones.
        rateMapPayloadRegex = "a=fmtp:(\\d+) apt=(${allPayloadTypes.joinToString("|")})".toRegex()

        for (line in lines) {
            val matchResult = rateMapPayloadRegex.find(line) ?: continue
            if (matchResult.groups.count() > 1) {
                allPayloadTypes.add(matchResult.groups[1]?.value ?: continue)
            }
        }
    }

    // Remove payload lines
    allPayloadTypes.forEach { extractCodecLines(lines, it) }

    // Remove payload types from media line.
    val mediaLineIndex = lines.indexOfFirst { videoSectionPattern.containsMatchIn(it) }
    // Only the first m=video line is edited.
    if (mediaLineIndex >= 0) {
        var mediaLine = lines.removeAt(mediaLineIndex)
        // For example, with 96 and 97 collected, the line "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98"
        // becomes "... 98". With nothing collected, the pattern "()" matches only empty text and
        // leaves the line as it was.
        mediaLine = mediaLine.replace(
            "(${allPayloadTypes.joinToString("|") { "$it ?" }})".toRegex(),
            "",
        )

        lines.add(mediaLineIndex, mediaLine)
    }
    return SessionDescription(type, lines.joinToString("\n"))
}

/**
 * Adds an `a=rtcp-fb:<payload> nack` line after every opus rtpmap line
 * that has no nack feedback yet.
 */
fun SessionDescription.addNackFeedback(): SessionDescription {
    // Each opus rtpmap match is replaced by the lambda's result.
    val newDescription = opusRtpmapPattern.replace(description) { rt ->
        val codec = rt.groups[1]?.value
        val payload = rt.groups[2]?.value

        val nackFeedback = "a=rtcp-fb:$codec nack"

        // The whole original description is searched, so a NACK line placed anywhere keeps the
        // match unchanged.
        if (description.contains(nackFeedback)) {
            rt.groups[0]?.value ?: ""
        } else {
            "a=rtpmap:$codec $payload\r\n$nackFeedback"
        }
    }

    return SessionDescription(type, newDescription)
}

/**
 * Moves the lines of the H264 baseline profile payload in front of the first H264 rtpmap line.
 */
fun SessionDescription.prioritizeH264(): SessionDescription {
    // This is a copy, so the early returns below give back the receiver untouched.
    val sdpLines = description.lines().toMutableList()

    var maxProfilePayloadType: String? = null
    for (line in sdpLines) {
        val matchResult = h264BaselinePattern.find(line)

        if (matchResult == null || matchResult.groups.count() <= 1) {
            // No matching line.
            continue
        }

        // The first fmtp line whose profile-level-id starts with 42 is used, even if later lines
        // also match.
        maxProfilePayloadType = matchResult.groupValues[1]
        break
    }

    if (maxProfilePayloadType == null) {
        // There is no H264 baseline codec.
        return this
    }

    val extractLines = extractCodecLines(sdpLines, maxProfilePayloadType) ?: return this

    val rateMapPayloadRegex = "a=rtpmap:.*H264.*".toRegex(setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    // The search runs after extraction. If the baseline payload was the only H264 rtpmap, nothing
    // is found and the original description is returned.
    val insertionIndex = sdpLines.indexOfFirst { rateMapPayloadRegex.containsMatchIn(it) }
    if (insertionIndex < 0) {
        return this
    }

    sdpLines.addAll(insertionIndex, extractLines)
    return SessionDescription(type, sdpLines.joinToString("\n"))
}

/**
 * Removes the rtpmap, rtcp-fb and fmtp lines of the given payload type.
 *
 * @return the removed lines, or null if there were none.
 */
private fun extractCodecLines(
    sdpLines: MutableList<String>,
    payload: String,
): List<String>? {
    // The \s after the payload stops a prefix match. For example, payload 9 does not match
    // a=rtpmap:96.
    val rateMapPayloadRegex = "a=(rtpmap|rtcp-fb|fmtp):$payload\\s.*".toRegex(setOf(RegexOption.DOT_MATCHES_ALL))

    val lines = mutableListOf<String>()

    val iterator = sdpLines.iterator()
    while (iterator.hasNext()) {
        val line = iterator.next()
        if (rateMapPayloadRegex.containsMatchIn(line)) {
            lines.add(line)
            iterator.remove()
        }
    }

    // Returns null when no line matched, which prioritizeH264 treats as a reason to return the
    // original description.
    return lines.takeIf { it.size > 0 }
}
