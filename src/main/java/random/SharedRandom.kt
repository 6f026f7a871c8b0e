package random

import java.util.Random

/**
 * Multi-thread friendly source of random that relies on [ThreadLocal] under the hood.
 */
class SharedRandom : BaseRandom() {
    /**
     * Each thread gets its own Random on first use, so threads never share or contend on one
     * instance.
     */
    private val storage = RandomStorage()

    override fun current(): Random {
        return storage.get()
    }

    private class RandomStorage : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }

}
