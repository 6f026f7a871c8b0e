/*
 * Lazily reads lines from a BufferedReader as a Sequence, without closing the reader.
 */
package file.lines

import java.io.BufferedReader

internal class LineSequence(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator() = object : Iterator<String> {
        private var nextValue: String? = null
        private var done = false

        // Reads at most one line ahead and caches it; done stops further reads once readLine has
        // returned null.
        override fun hasNext(): Boolean {
            if (nextValue == null && !done) {
                nextValue = reader.readLine()
                if (nextValue == null) done = true
            }
            return nextValue != null
        }

        // Returns the cached line and clears it, so the next hasNext reads again.
        override fun next(): String {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            val answer = nextValue
            nextValue = null
            return answer!!
        }
    }
}
