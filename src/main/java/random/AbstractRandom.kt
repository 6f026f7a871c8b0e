package random

import platform.PlatformSupport
import java.io.Serializable

/**
 * Source of random numbers.
 *
 * [nextInt] throws [IllegalArgumentException] when the requested range is empty.
 */
abstract class AbstractRandom {
    /**
     * Default instance that delegates to the random source supplied by the platform.
     */
    companion object : AbstractRandom(), Serializable {
        private val instance: AbstractRandom = PlatformSupport.implementation.defaultRandom()

        // delegate to the platform instance
        override fun nextBits(bits: Int): Int = instance.nextBits(bits)
        override fun nextRawInt(): Int = instance.nextRawInt()
        override fun nextInt(from: Int, until: Int): Int = instance.nextInt(from, until)
    }


    abstract fun nextBits(bits: Int): Int

    abstract fun nextRawInt(): Int

    open fun nextInt(from: Int, until: Int): Int {
        if (until <= from) {
            throw IllegalArgumentException("Random range is empty: [$from, $until).")
        }

        // Wraps when the range spans more than Int.MAX_VALUE, e.g. from = -2, until =
        // Int.MAX_VALUE gives a negative n.
        val n = until - from

        // the range size overflowed: draw raw values until one lands inside the range
        if (n <= 0 && n != Int.MIN_VALUE)  {
            var rnd: Int
            do {
                rnd = this.nextRawInt()
            } while (from > rnd || until <= rnd)
            return rnd
        }

        // Int.MIN_VALUE reaches here as the size of the full 2^32 range; nextInt treats it as a
        // power of two and from + v wraps back into range.
        return from + nextInt(n)
    }


    private fun nextInt(until: Int): Int { // until is the range size: positive or Int.MIN_VALUE
        var n = until
        var bits: Int
        var v: Int
        // For Int.MIN_VALUE, countTrailingZeroBits is 31, so 31 random bits are drawn.
        if (-n and n == n) { // when `until` is a power of two
            v = nextBits(n.countTrailingZeroBits())
        } else {
            do {
                // drop values from the last incomplete block so every remainder is equally likely
                bits = nextRawInt().ushr(1)
                v = bits % n
            } while (bits - v + (n - 1) < 0)
        }
        return v
    }

}
