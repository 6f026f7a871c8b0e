/*
 * Presents bytes spread over several arrays as one ByteString without joining them. For n
 * segments, directory holds n running end offsets in the logical string, followed by n start
 * positions inside each array. Every accessor turns a logical offset into a segment index and an
 * array position from these values. Operations without a segmented path build a contiguous copy
 * first.
 */
package okio

import launcher.ActivityLauncher
import java.security.MessageDigest

class SegmentedByteString(
    val segments: Array<ByteArray>,
    // Cumulative segment limits, followed by the start position inside each segment
    val directory: IntArray
) : ByteString(EMPTY.j()) {
    /**
     * Each read builds a fresh contiguous copy, so the members that delegate here pay for a full
     * copy on every call.
     */
    private val byteString: ByteString
        get() = ByteString(toByteArray())

    override fun e(): String = byteString.e()

    /**
     * Equality is by content, so strings with the same bytes match however they are split into
     * segments.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        } else if (other is ByteString && other.size == size &&
            rangeEquals(0, other, 0, size)) {
            return true
        }
        return false
    }

    override fun digest(algorithm: String): ByteString {
        val messageDigest = MessageDigest.getInstance(algorithm)
        var s = 0
        for (i in segments.indices) {
            // Example: segments A, starting at index 2 and holding 3 bytes, and B, starting at 0
            // and holding 4 bytes, give directory [3, 7, 2, 0]. A contributes 3 - 0 bytes from
            // index 2, and B contributes 7 - 3 bytes from index 0.
            val pos = directory[i + segments.size]
            val limit = directory[i]
            messageDigest.update(segments[i], pos, limit - s)
            s = limit
        }
        return ByteString(messageDigest.digest())
    }

    override fun hashCode(): Int {
        var result = k()
        // A nonzero value from k() is returned as is; otherwise the hash is computed and passed to
        // r().
        if (result != 0) return result

        result = 1
        var s = 0
        for (i in segments.indices) {
            val pos = directory[i + segments.size]
            val limit = directory[i]
            val segment = segments[i]
            for (j in pos until pos + limit - s) {
                // Starting at 1 and applying 31 * result + byte over the logical bytes gives the
                // same value as Arrays.hashCode on toByteArray().
                result = 31 * result + segment[j]
            }
            s = limit
        }
        r(result)
        return result
    }

    /**
     * The last running end offset is the total length.
     */
    override val size: Int
        get() = directory[segments.size - 1]

    override fun m(): String = byteString.m()

    override fun toByteArray(): ByteArray {
        val result = ByteArray(size)
        var s = 0
        var offset = 0
        for (i in segments.indices) {
            val pos = directory[i + segments.size]
            val limit = directory[i]
            val size = limit - s
            segments[i].copyInto(result, offset, pos, pos + size)
            offset += size
            s = limit
        }
        return result
    }

    override fun internalArray(): ByteArray {
        return toByteArray()
    }

    override fun internalGet(pos: Int): Byte {
        o_2.checkOffsetAndCount(size.toLong(), pos.toLong(), 1L)
        // The returned index is used as the segment containing pos.
        val segment = ActivityLauncher.segment(this, pos)
        val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
        val segmentPos = directory[segment + segments.size]
        // With the example directory, pos 4 maps to segment 1 at array index 4 - 3 + 0, which is
        // B[1].
        return segments[segment][pos - segmentOffset + segmentPos]
    }

    override fun rangeEquals(
        offset: Int,
        other: ByteString,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Only this string's range is checked here.
        if (offset < 0 || offset > size - byteCount) return false

        var locOff = offset
        var locOtherOff = otherOffset
        var locByteCnt = byteCount

        val end = offset + byteCount
        var segment = ActivityLauncher.segment(this, offset)
        while (locByteCnt > 0) {
            val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
            val segmentSize = directory[segment] - segmentOffset
            val segmentPos = directory[segment + segments.size]
            // j is how many of the remaining bytes lie in this segment. With offset 2 and
            // byteCount 4 over the example, j is 1 in segment 0, then 3 in segment 1.
            val j = minOf(end, segmentOffset + segmentSize) - locOff
            if (!other.rangeEquals(
                    locOtherOff, segments[segment],
                    segmentPos + (locOff - segmentOffset), j
                )
            ) {
                return false
            }
            locOtherOff += j
            locOff += j
            locByteCnt -= j
            segment++
        }

        return true
    }

    override fun rangeEquals(
        offset: Int,
        other: ByteArray,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Unlike the ByteString overload, this one checks both ranges before comparing any
        // segment.
        if (offset < 0 || offset > size - byteCount ||
            otherOffset < 0 || otherOffset > other.size - byteCount) {
            return false
        }

        var locOff = offset
        var locOtherOff = otherOffset
        var locByteCnt = byteCount

        val end = offset + byteCount
        var segment = ActivityLauncher.segment(this, offset)
        while (locByteCnt > 0) {
            val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
            val segmentSize = directory[segment] - segmentOffset
            val segmentPos = directory[segment + segments.size]
            val j = minOf(end, segmentOffset + segmentSize) - locOff
            if (!o_2.arrayRangeEquals(
                    segments[segment], segmentPos + (locOff - segmentOffset),
                    other, locOtherOff, j)
                ) {
                return false
            }
            locOtherOff += j
            locOff += j
            locByteCnt -= j
            segment++
        }

        return true
    }

    override fun toString(): String = byteString.toString()

    override fun u(): ByteString = byteString.u()

    override fun write(buffer: Buffer, offset: Int, byteCount: Int) {
        var locOff = offset
        var locByteCnt = byteCount
        val end = locOff + locByteCnt
        var segment = ActivityLauncher.segment(this, locOff)
        while (locByteCnt > 0) {
            val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
            val segmentSize = directory[segment] - segmentOffset
            val segmentPos = directory[segment + segments.size]

            val j = minOf(end, segmentOffset + segmentSize) - locOff
            val posInSegment = segmentPos + (locOff - segmentOffset)
            // The new Segment references the existing array instead of copying it; the flags mark
            // it shared and not owned.
            val buf = Segment(segments[segment], posInSegment, posInSegment + j, true, false)
            // An empty buffer gets a one-node circular list; otherwise the node is pushed after
            // the current tail, head.prev.
            if (buffer.head == null) {
                buf.prev = buf
                buf.next = buf.prev
                buffer.head = buf.next
            } else {
                buffer.head!!.prev!!.push(buf)
            }

            locOff += j
            locByteCnt -= j
            segment++
        }
        // Size is adjusted once for the whole range, after all segments are linked.
        buffer.size += byteCount
    }
}
